/*
 * Parses meson.build text with the meson grammar once, at construction, and finds the top-level
 * project() command once; every method reads from that shared tree. If parsing fails, `parsed` is
 * null and each method returns an empty result or null. `findOptionSites` locates the value spans
 * of existing default_options entries, and `setOptionSplice` inserts a new entry when there are
 * none. The offsets are byte offsets, so the splices line up with the tree's positions.
 */
package app.detect

import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/**
 * A meson.build parsed through the grammar, so that quotes, comments, and
 * strings cannot confuse any of the reads.
 */
internal class MesonProject(text: String) {
    /**
     * Any error the parser throws, not only syntax errors, is caught, so construction itself never
     * fails on bad input.
     */
    private val parsed = try {
        SyntaxParser.parse("meson", text)
    } catch (e: Throwable) {
        null
    }

    /**
     * Only direct children of the root are searched, and the first project() command found is the
     * one used.
     */
    private val projectCall: SyntaxNode? = parsed?.root()?.children?.firstOrNull { node ->
        node.kind == "normal_command" && node.child("command")?.let { parsed.textOf(it) } == "project"
    }

    /**
     * Unquoted strings among project()'s variable and list arguments, the
     * first of those (the project name) left out.
     */
    fun argumentValues(): Set<String> {
        val tree = parsed ?: return emptySet()
        // Only variable and list arguments count, and `drop(1)` removes the first of them.
        // Duplicate strings collapse in the returned set.
        val arguments = projectCall?.children.orEmpty()
            .filter { it.kind == "variableunit" || it.kind == "list" }
            .drop(1)
        return arguments.flatMap { argument ->
            argument.childSequence().filter { it.isStringNode() }.map { it.unquoteNode(tree) }
        }.toSet()
    }

    /** Every occurrence of [key] in default_options, as a 'key=value' list entry or a dictionary entry. */
    fun findOptionSites(key: String): List<LevelSite> {
        val tree = parsed ?: return emptyList()
        val value = findDefaultOptionsValue() ?: return emptyList()
        return when (value.kind) {
            "list" -> value.children.mapNotNull { entry ->
                if (entry.kind != "string") return@mapNotNull null
                val raw = tree.textOf(entry)
                val quoteLength = quoteLength(raw) ?: return@mapNotNull null
                val inner = raw.substring(quoteLength, raw.length - quoteLength)
                // The `'='` check is needed because `substringBefore` returns the whole string
                // when there is no `'='`, so a bare 'cpp_std' entry would otherwise match.
                if (inner.substringBefore('=') != key || '=' !in inner) return@mapNotNull null
                // UTF-8 bytes rather than characters, because node offsets are byte offsets. For
                // 'cpp_std=c++17' at offset 100, start is 100+1+8=109 and end is the closing
                // quote's offset, so the span covers c++17.
                val keyBytes = (key + "=").toByteArray(Charsets.UTF_8).size
                LevelSite(
                    start = entry.startOffset + quoteLength + keyBytes,
                    end = entry.endOffset - quoteLength,
                    value = inner.substringAfter('='),
                    line = entry.line,
                )
            }
            "dictionaries" -> value.children.mapNotNull { entry ->
                if (entry.kind != "pair") return@mapNotNull null
                // The dictionary key is compared after unquoting, so 'cpp_std' and '''cpp_std'''
                // both match.
                if (entry.child("key")?.takeIf { it.kind == "string" }
                        ?.let { unquote(tree.textOf(it)) } != key) return@mapNotNull null
                val entryValue = entry.child("value")?.takeIf { it.kind == "string" } ?: return@mapNotNull null
                val raw = tree.textOf(entryValue)
                val quoteLength = quoteLength(raw) ?: return@mapNotNull null
                LevelSite(
                    start = entryValue.startOffset + quoteLength,
                    end = entryValue.endOffset - quoteLength,
                    value = raw.substring(quoteLength, raw.length - quoteLength),
                    line = entryValue.line,
                )
            }
            else -> emptyList()
        }
    }

    /**
     * A zero-width splice adding key=value to default_options, or null when
     * there is nowhere to put it. Appends into an existing default_options
     * list or dictionary; creates the entry as the last argument otherwise.
     */
    fun setOptionSplice(key: String, value: String): Splice? {
        val tree = parsed ?: return null
        val call = projectCall ?: return null
        val defaultOptions = findDefaultOptionsValue()
        if (defaultOptions != null) {
            if (defaultOptions.kind != "list" && defaultOptions.kind != "dictionaries") return null
            // The last entry that passes this filter is where the new entry is appended.
            val entries = defaultOptions.children.filter { it.hasValue() && !it.isEmpty }
            val entry = if (defaultOptions.kind == "list") "'$key=$value'" else "'$key': '$value'"
            // With no entries, the text goes just after the opening bracket, without a leading
            // comma.
            val last = entries.lastOrNull() ?: return Splice(
                defaultOptions.startOffset + 1,
                defaultOptions.startOffset + 1,
                entry,
            )
            return Splice(last.endOffset, last.endOffset, ", $entry")
        }
        // The new default_options argument is placed after the last child that is not an
        // identifier and not empty. If there is none, nothing is inserted.
        val last = call.children.lastOrNull { it.kind != "identifier" && !it.isEmpty } ?: return null
        // A call on one line gets ", ". A multi-line call gets a newline plus the last argument's
        // indentation.
        val separator = if (call.line == call.endLine) {
            ", "
        } else {
            ",\n" + TextLines.indentAt(tree.bytes(), last.startOffset)
        }
        return Splice(
            last.endOffset,
            last.endOffset,
            "${separator}default_options: ['$key=$value']",
        )
    }

    /** The value of the first default_options pair in project(). */
    private fun findDefaultOptionsValue(): SyntaxNode? = projectCall?.children.orEmpty().firstOrNull { element ->
        element.kind == "pair" &&
            element.child("key")?.let { parsed?.textOf(it) } == "default_options"
    }?.child("value")

    private fun quoteLength(raw: String): Int? = when {
        // Triple quotes are tested first, and the length of at least 6 keeps a bare ''' from
        // counting as a triple-quoted string.
        raw.length >= 6 && raw.startsWith("'''") && raw.endsWith("'''") -> 3
        raw.length >= 2 && raw.startsWith("'") && raw.endsWith("'") -> 1
        else -> null
    }

    private fun unquote(raw: String): String {
        // Text without matching quotes comes back unchanged.
        val length = quoteLength(raw) ?: return raw
        return raw.substring(length, raw.length - length)
    }

    private fun SyntaxNode.isStringNode(): Boolean = kind == "string"

    private fun SyntaxNode.unquoteNode(tree: SyntaxTree): String = unquote(tree.textOf(this))
}
