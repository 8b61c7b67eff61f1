package com.altatix.projectmodel.level

import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * A `.bazelrc`, parsed as bash. When parsing fails nothing is found in it.
 */
internal class Bazelrc(text: String) {

    /**
     * A parse failure leaves this null, and every finder then returns an empty list instead of
     * throwing.
     */
    private val tree: SyntaxTree? =
        runCatching { SyntaxParser.parse("bash", text) }.getOrNull()

    /** A flag's value: the node it is written in and the text it stands for. */
    private data class Value(val node: SyntaxNode, val words: String)

    /**
     * The values of the flags named in `accepted`, written either as
     * `--flag=value` or as `--flag value`. With an [anchor], only values that
     * contain it count, and the site begins right after its last occurrence.
     */
    fun findSites(accepted: Set<String>, anchor: String?): List<LevelSite> {
        val tree = tree ?: return emptyList()
        val sites = ArrayList<LevelSite>()
        for (command in tree.root().descendants().filter { isCommand(it) }) {
            val arguments = command.childrenByField("argument")
            var i = 0
            while (i < arguments.size) {
                val text = textOf(tree, arguments[i])
                if (!text.startsWith("--")) {
                    i++
                    continue
                }
                // In `--flag=value` the name runs from `--` to the first `=`, so `--copt=-x=1` is
                // matched as `copt`.
                val value = if ('=' in text) {
                    if (text.substring(2).substringBefore('=') !in accepted) {
                        i++
                        continue
                    }
                    // Advanced before the value is built, hence `i - 1` names the current
                    // argument.
                    i++
                    Value(arguments[i - 1], text.substringAfter('='))
                } else {
                    if (text.substring(2) !in accepted) {
                        i++
                        continue
                    }
                    // The value is the next argument, which is skipped as a flag.
                    val next = arguments.getOrNull(i + 1)
                    i += 2
                    // A trailing flag with no following argument is dropped.
                    if (next == null) continue
                    Value(next, textOf(tree, next))
                }
                siteFor(tree, value, anchor)?.let { sites.add(it) }
            }
        }
        return sites
    }

    private fun siteFor(tree: SyntaxTree, value: Value, anchor: String?): LevelSite? {
        // The anchor is tested against the unquoted words but located in the raw text, so a match
        // that exists only after unquoting yields no site below.
        if (anchor != null && anchor !in value.words) return null
        val text = tree.text(value.node)
        val start = if (anchor == null) {
            // For `'--std=c++17'` the value starts after `=` at index 7 and stops at the closing
            // quote at 12, giving the site `c++17`.
            if (text.trimStart('\'', '"').startsWith("--")) {
                // Flag and value in one argument: the value begins after `=` and any quotes.
                val equals = text.indexOf('=')
                if (equals < 0) return null
                (equals + 1..text.lastIndex).firstOrNull { text[it] !in "'\"" }
                    ?: return null
            } else {
                text.indexOfFirst { it !in "'\"" }.takeIf { it >= 0 } ?: return null
            }
        } else {
            val at = text.lastIndexOf(anchor)
            if (at < 0) return null
            at + anchor.length
        }
        // The site runs as far as the characters a level may consist of.
        val end = (start..text.lastIndex).firstOrNull { text[it] !in levelChars } ?: text.length
        // A value whose first character is not a level character yields no site.
        if (end <= start) return null
        // Offsets count UTF-8 bytes, not chars, so non-ASCII text before the site moves the start
        // by more than its length.
        val startByte = value.node.startByte() + text.substring(0, start).toByteArray().size
        val endByte = startByte + text.substring(start, end).toByteArray().size
        return LevelSite(
            startByte,
            endByte,
            text.substring(start, end),
            value.node.line(),
        )
    }

    /** Files pulled in with `import` or `try-import` under `%workspace%/`,
     *  workspace-relative. */
    fun workspaceImports(): List<String> {
        val tree = tree ?: return emptyList()
        return tree.root().descendants()
            .filter { isCommandEntry(it) }
            .mapNotNull { importPath(tree, it) }
            .toList()
    }

    /**
     * The text behind an argument: single quotes removed from a raw string, the
     * content of a double-quoted string, and the parts of a concatenation joined.
     */
    private fun textOf(tree: SyntaxTree, node: SyntaxNode): String = when (node.kind()) {
        "raw_string" -> tree.text(node).removeSurrounding("'")
        "string" -> node.children()
            .filter { it.kind() == "string_content" }
            .joinToString("") { tree.text(it) }
        "concatenation" -> node.children().joinToString("") { textOf(tree, it) }
        else -> tree.text(node)
    }

    private fun isCommand(node: SyntaxNode): Boolean = node.kind() == "command"

    private fun isCommandEntry(node: SyntaxNode): Boolean =
        node.kind() == "command"

    private fun importPath(tree: SyntaxTree, node: SyntaxNode): String? {
        val head = node.childByField("name")?.let { tree.text(it) } ?: return null
        if (head != "import" && head != "try-import") return null
        val target = node.childrenByField("argument").firstOrNull() ?: return null
        val text = textOf(tree, target)
        // Arguments without the `%workspace%/` prefix give null and are left out.
        return text.removePrefix("%workspace%/").takeIf { it != text }
    }

    private companion object {
        /** The characters a level value may consist of. */
        val levelChars: Set<Char> = (('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('+', '.', '_')).toSet()
    }
}
