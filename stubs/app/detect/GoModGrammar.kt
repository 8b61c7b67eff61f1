package app.detect

// Stands in for the gomod and gowork tree-sitter grammars, which no registry serves.

/**
 * go.mod and go.work: one `X_directive` per directive at the root. A one-line directive holds its
 * word leaves (module_path, version, go_version, toolchain_name, file_path, version_interval) and
 * its trailing `comment`; a `X (` ... `)` block holds one `X_spec` per line with the same leaves.
 * The `=>` of a replace, the verb and the parentheses are left out.
 */
internal object GoModGrammar {
    private class Word(val start: Int, val end: Int, val text: String)

    fun parse(text: String): SyntaxTree {
        val src = StandInText(text)
        val root = mutableListOf<SyntaxNode>()
        val lines = src.lines
        var i = 0
        while (i < lines.size) {
            val (words, comment) = words(text, lines[i++])
            val commentNode = comment?.let { src.node("comment", it.start, it.end, extra = true) }
            if (words.isEmpty()) {
                commentNode?.let { root += it }
                continue
            }
            val verb = words[0].text
            if (words.getOrNull(1)?.text == "(") {
                val children = mutableListOf<SyntaxNode>()
                var end = words[1].end
                while (i < lines.size) {
                    val (specWords, specComment) = words(text, lines[i++])
                    val specCommentNode = specComment?.let { src.node("comment", it.start, it.end, extra = true) }
                    if (specWords.firstOrNull()?.text == ")") {
                        end = specWords[0].end
                        break
                    }
                    if (specWords.isEmpty()) {
                        specCommentNode?.let { children += it }
                        continue
                    }
                    children += src.node(
                        "${verb}_spec", specWords.first().start, (specComment ?: specWords.last()).end,
                        leaves(src, verb, specWords) + listOfNotNull(specCommentNode),
                    )
                }
                // A block left open ends at its last spec.
                children.lastOrNull()?.let { end = maxOf(end, src.endOf(it)) }
                root += src.node("${verb}_directive", words[0].start, end, children)
            } else {
                root += src.node(
                    "${verb}_directive", words[0].start, (comment ?: words.last()).end,
                    leaves(src, verb, words.drop(1)) + listOfNotNull(commentNode),
                )
            }
        }
        return src.tree("source_file", root)
    }

    /** The leaves of a directive's or spec's words, typed by the verb and their place. */
    private fun leaves(src: StandInText, verb: String, words: List<Word>): List<SyntaxNode> {
        var arrow = false
        return words.mapIndexedNotNull { index, word ->
            if (word.text == "=>") {
                arrow = true
                return@mapIndexedNotNull null
            }
            val type = when {
                verb == "go" -> "go_version"
                verb == "toolchain" -> "toolchain_name"
                verb == "godebug" -> "godebug_value"
                verb == "use" || (arrow && (word.text.startsWith(".") || word.text.startsWith("/"))) -> "file_path"
                word.text.startsWith("[") -> "version_interval"
                verb == "retract" || (index > 0 && versionLike.matches(word.text)) -> "version"
                else -> "module_path"
            }
            src.node(type, word.start, word.end)
        }
    }

    private val versionLike = Regex("v[0-9].*")

    /** The words of one line, and its `//` comment. */
    private fun words(text: String, line: Pair<Int, Int>): Pair<List<Word>, Word?> {
        val out = mutableListOf<Word>()
        var i = line.first
        val end = line.second
        while (i < end) {
            val c = text[i]
            if (c == ' ' || c == '\t') {
                i++
                continue
            }
            if (text.startsWith("//", i)) return out to Word(i, end, text.substring(i, end))
            val stop = when (c) {
                '"', '`' -> {
                    var j = i + 1
                    while (j < end && text[j] != c) j += if (text[j] == '\\' && c == '"') 2 else 1
                    minOf(j + 1, end)
                }
                '[' -> text.indexOf(']', i).let { if (it in i until end) it + 1 else end }
                '(', ')' -> i + 1
                else -> {
                    var j = i
                    while (j < end && text[j] != ' ' && text[j] != '\t' && !text.startsWith("//", j)) j++
                    j
                }
            }
            out += Word(i, stop, text.substring(i, stop))
            i = stop
        }
        return out to null
    }
}
