package com.altatix.projectmodel

import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * A TOML document flattened into tables and keyed entries. `[foo.bar]` tables, dotted keys, and
 * quoted keys all reduce to one `table.path + key` shape that can be queried with a path + key name.
 */
class TomlTree private constructor(
    val tables: List<Table>,
    val entries: List<Entry>,
    val elements: List<Entry>
) {
    data class Table(val path: List<String>, val line: Int, val end: Int)
    data class Entry(val table: List<String>, val key: List<String>, val line: Int, val value: String) {
        val path: List<String> get() = table + key
    }

    /** Line of `key` under the given table (direct entry, sub-table header, or nested entry), or null. */
    fun lineOf(table: List<String>, key: String): Int? {
        // The lookup order is: an entry directly in the table, then a `[table.key]` header, then a
        // dotted entry nested at most one level below.
        val direct = entries.firstOrNull { it.table == table && it.key.firstOrNull() == key }
        if (direct != null) return direct.line
        tables.firstOrNull { it.path == table + key }?.let { return it.line }
        // For table ["a"] and key "b", this matches `b.c = 1` under `[a]` or `c = 1` under
        // `[a.b]`, but not entries under `[a.b.c]`.
        return entries
            .firstOrNull { it.path.take(table.size + 1) == table + key && it.table.size <= table.size + 1 }
            ?.line
    }

    fun entriesOf(table: List<String>): List<Entry> = entries.filter { it.table == table }

    /** Line of `key` under a table whose last path segment is `table` (any parent), or null. */
    fun lineOfLast(table: String, key: String): Int? =
        entries.firstOrNull { it.table.lastOrNull() == table && it.key.firstOrNull() == key }?.line
            ?: tables.firstOrNull { it.path.size >= 2 && it.path[it.path.size - 2] == table && it.path.last() == key }?.line

    /** The table whose full path matches, or null. */
    fun tableAt(path: List<String>): Table? = tables.firstOrNull { it.path == path }

    companion object PARSER {
        private val keyTypes = setOf("bare_key", "quoted_key", "dotted_key")
        private val quoteDelimiters = listOf("\"\"\"", "'''", "\"", "'")

        fun parse(input: String): TomlTree? {
            // A leading byte order mark is dropped before parsing; any parser failure, a syntax
            // error included, yields null rather than a partial tree.
            val tree = runCatching { SyntaxParser.parse("toml", input.removePrefix("\ufeff")) }.getOrNull()
                ?.takeIf { !it.hasError } ?: return null
            val tables = mutableListOf<Table>()
            val entries = mutableListOf<Entry>()
            val elements = mutableListOf<Entry>() // each string element of an array value
            tree.root().children().forEach { node ->
                when (node.type()) {
                    "table", "table_array_element" -> {
                        val key = node.children().firstOrNull { it.type() in keyTypes } ?: return@forEach
                        val table = keyPath(tree, key)
                        // Each `[[x]]` element adds its own Table with the same path, so tableAt
                        // and lineOf return the first one.
                        tables += Table(table, node.startLine(), node.endLine())
                        node.children().filter { it.type() == "pair" }.forEach { pair ->
                            pairEntry(tree, pair, table)?.let { entries += it }
                            elements += arrayEntries(tree, pair, table)
                        }
                    }
                    "pair" -> {
                        pairEntry(tree, node, emptyList())?.let {
                            entries += it
                            elements += arrayEntries(tree, node, emptyList())
                        }
                    }
                }
            }
            return TomlTree(tables, entries, elements)
        }

        // Every string element of a `key = [...]` array value, with its own line.
        private fun arrayEntries(tree: SyntaxTree, pair: SyntaxNode, table: List<String>): List<Entry> {
            val key = pair.children().firstOrNull { it.type() in keyTypes } ?: return emptyList()
            val keyPath = keyPath(tree, key)
            // Only an array that is the pair's last child counts, so other value shapes yield no
            // elements.
            val array = pair.children().lastOrNull()?.takeIf { it.type() == "array" } ?: return emptyList()
            // Nested arrays are included because each string is matched by its direct parent, not
            // by depth.
            return array.descendants().filter { isStringInArray(it) }.map { entryOf(table, keyPath, tree, it) }.toList()
        }

        private fun pairEntry(tree: SyntaxTree, pair: SyntaxNode, table: List<String>): Entry? {
            val key = pair.children().firstOrNull { it.type() in keyTypes } ?: return null
            // The value is the text of the last child that is neither the key nor an extra node;
            // it is an empty string when no such child exists.
            val value = pair.children().reversed().firstOrNull { it !== key && !it.isExtra() }?.let(tree::text) ?: ""
            return Entry(table, keyPath(tree, key), pair.startLine(), value)
        }

        private fun keyPath(tree: SyntaxTree, key: SyntaxNode): List<String> = when (key.type()) {
            "dotted_key" -> key.children().filter { it.type() in keyTypes }.flatMap { keyPath(tree, it) }
            "quoted_key" -> {
                val text = tree.text(key).trim()
                listOf(
                    if (text.length >= 2 && text.first() == text.last() && (text.first() == '"' || text.first() == '\'')) {
                        text.substring(1, text.length - 1)
                    } else {
                        text
                    }
                )
            }
            else -> listOf(tree.text(key).trim())
        }

        // True for a `string` node whose parent is an array.
        private fun isStringInArray(element: SyntaxNode): Boolean =
            element.type() == "string" && element.parent()?.type() == "array"

        private fun entryOf(table: List<String>, keyPath: List<String>, tree: SyntaxTree, element: SyntaxNode): Entry =
            Entry(table, keyPath, element.startLine(), unquote(tree.text(element)))

        fun unquote(value: String): String {
            // Triple delimiters are listed first so that `"""a"""` becomes `a`, not `""a""`. The
            // length check stops a lone `"` from matching.
            val quote = quoteDelimiters.firstOrNull { value.length >= 2 * it.length && value.startsWith(it) && value.endsWith(it) }
                ?: return value
            val inner = value.substring(quote.length, value.length - quote.length)
            // A newline immediately after a multi-line `"""`/`'''` is trimmed.
            return if (quote.length == 3) inner.removePrefix("\r\n").removePrefix("\n") else inner
        }
    }
}
