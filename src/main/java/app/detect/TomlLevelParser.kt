package app.detect

import com.altatix.projectmodel.level.LevelSite

/**
 * Reads the table headers and `key = value` pairs of a TOML document from its
 * syntax tree, exposing values and locations. A document that fails to parse
 * yields no positions instead of an error.
 */
class TomlLevelParser(text: String) {
    /** Parsed document; traversed once up front. `null` when parsing failed, in
     *  which case the file is treated as empty. */
    private val tree: SyntaxTree? = runCatching { SyntaxParser.parse("toml", text) }.getOrNull()

    /** Every table header in document order, flattened to its dotted-key segments. */
    private val tables = ArrayList<TableHeader>()

    /** Every `key = value` pair, in document order. */
    private val pairs = ArrayList<PairEntry>()

    init {
        val w = tree
        if (w != null) {
            // Only top-level nodes are walked. Pairs before any header get an empty table path,
            // and pairs inside a header take that header's path.
            for (node in w.root.children) {
                when (node.type) {
                    "table", "table_array_element" -> {
                        // The header's key is the first key-shaped child.
                        val key = node.children.firstOrNull { it.type in keyTypes } ?: continue
                        // Every `[[x]]` element is recorded under the same path, and lookups by
                        // path use the first one.
                        val path = splitKey(w, key)
                        tables += TableHeader(path, node)
                        for (pair in node.children.filter { it.type == "pair" }) {
                            parsePair(w, pair, tablePath = path)?.let { pairs += it }
                        }
                    }

                    "pair" -> parsePair(w, node, tablePath = emptyList())?.let { pairs += it }
                }
            }
        }
    }

    /** The bytes of the document, or an empty array when parsing failed. */
    fun toBytes(): ByteArray = tree?.bytes ?: ByteArray(0)

    /** `true` when a `[table_path]` header is present. */
    fun hasTable(tablePath: List<String>): Boolean = tables.any { it.path == tablePath }

    /** The single-line string value at [tablePath] + [keyPath], as a span of the
     *  inner text (between the quotes). `null` when missing or not such a string. */
    fun findStringSite(tablePath: List<String>, keyPath: List<String>): LevelSite? {
        val w = tree ?: return null
        // Paths are compared after joining, so a pair `b.c` under `[a]` matches tablePath [a, b]
        // with keyPath [c]. When keys repeat, the first pair in document order wins.
        val pair = pairs.firstOrNull { (it.tablePath + it.keyPath) == (tablePath + keyPath) } ?: return null
        val valueNode = pair.valueNode
        if (valueNode.type != "string") return null
        val value = w.text(valueNode)
        // Multi-line strings are not offered; a value shorter than two characters
        // has no surrounding quotes to strip.
        if (value.startsWith("\"\"\"") || value.startsWith("'''")) return null
        if (value.length < 2) return null
        val open = valueNode.startOffset
        // Offsets exclude both quotes. For example, `"abc"` spanning 10..15 gives a site of 11..14
        // with text abc.
        return LevelSite(open + 1, valueNode.endOffset - 1, value.substring(1, value.length - 1), valueNode.line)
    }

    /**
     * `true` when [tablePath] + [keyPath] holds the boolean `true` — either as a
     * `foo.bar = true` pair or as a pair named by the last segment of [keyPath]
     * inside an inline table bound to the parent key.
     */
    fun hasTrueFlag(tablePath: List<String>, keyPath: List<String>): Boolean {
        val w = tree ?: return false
        val all = tablePath + keyPath
        // Pair form: `[gates.lz] multi-site = true`.
        if (pairs.any {
                (it.tablePath + it.keyPath) == all &&
                    it.valueNode.type == "boolean" &&
                    w.text(it.valueNode) == "true"
            }
        ) return true
        // Inline-table form: `lz = { multi-site = true }`.
        val parentKey = keyPath.dropLast(1)
        // With a one-segment keyPath the parent is the table path itself, so a top-level `a = {
        // flag = true }` also counts for table [a].
        val inline = pairs.firstOrNull { (it.tablePath + it.keyPath) == (tablePath + parentKey) && it.valueNode.type == "inline_table" } ?: return false
        return inline.valueNode.children
            .filter { it.type == "pair" }
            .any { p ->
                // The value is the pair's last child.
                val key = p.children.firstOrNull { it.type in keyTypes }?.let { splitKey(w, it) }
                val valueNode = p.children.lastOrNull()
                // Only an undotted key equal to the last segment matches. A dotted key inside the
                // inline table never does.
                key == listOf(keyPath.last()) && valueNode != null && w.text(valueNode) == "true"
            }
    }

    /**
     * The line at the end of the pair in [tablePath] named by the first matching
     * segment of [keyPath], else of the table's last pair, else of the table
     * header's key — the spot to append a `key = value` line. `null` when the
     * table is absent.
     */
    fun findLineNumber(tablePath: List<String>, keyPath: List<String>): Int? {
        val table = tables.firstOrNull { it.path == tablePath } ?: return null
        val inTable = pairs.filter { it.tablePath == tablePath }
        // Segments are tried in order, and each is compared against one-segment keys only. If none
        // matches, the table's last pair is used.
        val match = keyPath.firstNotNullOfOrNull { k -> inTable.firstOrNull { it.keyPath == listOf(k) } } ?: inTable.lastOrNull()
        val offset = match?.pairNode?.endOffset
            // No pair: anchor after the first key of the table header node, so the
            // insert lands on a fresh line instead of inside the header.
            ?: table.node.children.first { it.type in keyTypes }.endOffset
        return TextLines.lineEnd(toBytes(), offset)
    }

    /**
     * Reads a `pair` node: the FIRST key-shaped child is the key (`bare_key` /
     * `quoted_key` / `dotted_key`), and the LAST non-key, non-missing child that
     * is not a trailing comment is the value.
     */
    private fun parsePair(
        tree: SyntaxTree,
        node: SyntaxNode,
        tablePath: List<String>,
    ): PairEntry? {
        val key = node.children.firstOrNull { it.type in keyTypes } ?: return null
        // Skipping missing nodes keeps a placeholder from a broken line from being taken as the
        // value.
        val value = node.children.lastOrNull { it.type !in keyTypes && !it.isMissing && !it.isExtra } ?: return null
        return PairEntry(
            tablePath = tablePath,
            keyPath = splitKey(tree, key),
            pairNode = node,
            valueNode = value,
        )
    }

    /** Flattens a (possibly dotted) key node to its segments, dequoting quoted ones. */
    private fun splitKey(tree: SyntaxTree, node: SyntaxNode): List<String> = if (node.type ==
        "dotted_key"
    ) {
        // Segments are dequoted one by one, so `a."b.c"` yields [a, b.c].
        node.children.flatMap { splitKey(tree, it) }
    } else {
        val raw = tree.text(node)
        // Escape sequences inside a quoted key are kept as written.
        listOf(raw.removeSurrounding("\"").removeSurrounding("'"))
    }

    private data class TableHeader(
        val path: List<String>,
        val node: SyntaxNode,
    )

    private data class PairEntry(
        val tablePath: List<String>,
        val keyPath: List<String>,
        val pairNode: SyntaxNode,
        val valueNode: SyntaxNode,
    )

    private companion object {
        val keyTypes = setOf("bare_key", "quoted_key", "dotted_key")
    }
}
