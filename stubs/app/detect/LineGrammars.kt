/*
 * Builds SyntaxNode trees for .gitignore, .env and INI text by scanning it line by line, with
 * every span taken through StandInText. Comment nodes are marked extra, and blank lines give no
 * node. Each of the three functions keeps its own cursor and shares nothing with the others.
 */
package app.detect

// Stands in for the gitignore, dotenv and ini tree-sitter grammars, which no registry serves.

/** Line-based stand-ins: `.gitignore`, `.env` and INI files. */
internal object LineGrammars {

    /**
     * One `pattern` per pattern line, made of one node per char: `pattern_char`,
     * `directory_separator`, or `negation`, `wildcard_chars`, `wildcard_chars_allow_slash`,
     * `wildcard_char_single`, `bracket_expr`, `pattern_char_escaped`. `#` lines are `comment`s.
     */
    fun gitignore(text: String): SyntaxTree {
        val src = StandInText(text)
        val root = mutableListOf<SyntaxNode>()
        for ((start, lineEnd) in src.lines) {
            // Trailing blanks are dropped unless escaped.
            var end = lineEnd
            while (end > start && text[end - 1].let { it == ' ' || it == '\t' } && !(end - 2 >= start && text[end - 2] == '\\')) end--
            if (end == start) continue
            if (text[start] == '#') {
                root += src.node("comment", start, lineEnd, extra = true)
                continue
            }
            val parts = mutableListOf<SyntaxNode>()
            var i = start
            if (text[i] == '!') parts += src.node("negation", i, ++i)
            while (i < end) {
                val close = text.indexOf(']', i + 1)
                val (next, type) = when (text[i]) {
                    '\\' -> minOf(i + 2, end) to "pattern_char_escaped"
                    '/' -> i + 1 to "directory_separator"
                    '*' -> if (text.startsWith("**", i)) i + 2 to "wildcard_chars_allow_slash" else i + 1 to "wildcard_chars"
                    '?' -> i + 1 to "wildcard_char_single"
                    '[' -> if (close in i + 1 until end) close + 1 to "bracket_expr" else i + 1 to "pattern_char"
                    else -> i + Character.charCount(text.codePointAt(i)) to "pattern_char"
                }
                parts += src.node(type, i, next)
                i = next
            }
            root += src.node("pattern", start, end, parts)
        }
        return src.tree("document", root)
    }

    /**
     * One `assignment` per `KEY=value` (an `export ` prefix allowed): its `identifier`, then its
     * value: a quoted value is a `string` holding `string_content`, an unquoted one a `value`; a
     * `#` after a blank is a `comment`.
     */
    fun dotenv(text: String): SyntaxTree {
        val src = StandInText(text)
        val root = mutableListOf<SyntaxNode>()
        val n = text.length
        var i = 0
        fun lineEnd(from: Int) = text.indexOf('\n', from).let { if (it < 0) n else it }
        fun blank(from: Int): Int {
            var j = from
            while (j < n && (text[j] == ' ' || text[j] == '\t')) j++
            return j
        }
        while (i < n) {
            i = blank(i)
            if (i >= n) break
            if (text[i] == '\n' || text[i] == '\r') {
                i++
                continue
            }
            if (text[i] == '#') {
                root += src.node("comment", i, lineEnd(i).let { if (it > i && text[it - 1] == '\r') it - 1 else it }, extra = true)
                i = lineEnd(i)
                continue
            }
            val start = i
            if (text.startsWith("export ", i)) i = blank(i + 7)
            val keyStart = i
            while (i < n && (text[i].isLetterOrDigit() || text[i] == '_' || text[i] == '.' || text[i] == '-')) i++
            val keyEnd = i
            i = blank(i)
            // A line whose key is empty, or that has no `=` after its key, is skipped to its line
            // end and gives no node at all, whereas a tree-sitter parser keeps unmatched text in
            // the tree as an ERROR node.
            if (keyEnd == keyStart || i >= n || text[i] != '=') {
                i = lineEnd(i)
                continue
            }
            val children = mutableListOf(src.node("identifier", keyStart, keyEnd))
            var end = ++i
            i = blank(i)
            if (i < n && (text[i] == '"' || text[i] == '\'')) {
                val quote = text[i]
                var j = i + 1
                while (j < n && text[j] != quote) j += if (text[j] == '\\' && quote == '"') 2 else 1
                j = minOf(j, n)
                val content = if (j > i + 1) listOf(src.node("string_content", i + 1, j)) else emptyList()
                end = minOf(j + 1, n)
                children += src.node("string", i, end, content)
                i = blank(end)
            }
            // The rest of the line: an unquoted value, then a comment after a blank.
            val stop = lineEnd(i).let { if (it > i && text[it - 1] == '\r') it - 1 else it }
            var commentAt = -1
            for (j in i until stop) if (text[j] == '#' && (j == i || text[j - 1] == ' ' || text[j - 1] == '\t')) {
                commentAt = j
                break
            }
            var valueEnd = if (commentAt < 0) stop else commentAt
            while (valueEnd > i && text[valueEnd - 1].isWhitespace()) valueEnd--
            if (valueEnd > i) {
                children += src.node("value", i, valueEnd)
                end = valueEnd
            }
            root += src.node("assignment", start, end, children)
            if (commentAt >= 0) root += src.node("comment", commentAt, stop, extra = true)
            i = lineEnd(i)
        }
        return src.tree("source_file", root)
    }

    /**
     * One `section` per `[name]` header, holding its `section_name` (brackets included) and its
     * `setting`s; a setting holds `setting_name` and `setting_value`. `#` and `;` lines are
     * `comment`s.
     */
    fun ini(text: String): SyntaxTree {
        val src = StandInText(text)
        val root = mutableListOf<SyntaxNode>()
        var sectionStart = -1
        var sectionEnd = -1
        val section = mutableListOf<SyntaxNode>()
        fun close() {
            if (sectionStart >= 0) root += src.node("section", sectionStart, sectionEnd, section.toList())
            section.clear()
        }
        for ((lineStart, lineEnd) in src.lines) {
            var start = lineStart
            while (start < lineEnd && text[start].isWhitespace()) start++
            var end = lineEnd
            while (end > start && text[end - 1].isWhitespace()) end--
            if (start == end) continue
            val node = when (text[start]) {
                '#', ';' -> src.node("comment", start, end, extra = true)
                '[' -> {
                    close()
                    sectionStart = start
                    val bracket = text.indexOf(']', start)
                    src.node("section_name", start, if (bracket in start until end) bracket + 1 else end)
                }
                else -> {
                    val eq = text.indexOf('=', start)
                    // A line that is not a comment or a header and has no `=` is dropped without a
                    // node, where a tree-sitter parser would keep it as an ERROR node.
                    if (eq !in start until end) continue
                    var nameEnd = eq
                    while (nameEnd > start && text[nameEnd - 1].isWhitespace()) nameEnd--
                    var valueStart = eq + 1
                    while (valueStart < end && text[valueStart].isWhitespace()) valueStart++
                    val value = if (valueStart < end) listOf(src.node("setting_value", valueStart, end)) else emptyList()
                    src.node("setting", start, end, listOf(src.node("setting_name", start, nameEnd)) + value)
                }
            }
            if (sectionStart >= 0) {
                section += node
                sectionEnd = end
            } else {
                root += node
            }
        }
        close()
        return src.tree("document", root)
    }
}
