package app.detect

// Stands in for the htmldjango tree-sitter grammar, which no registry serves.

/**
 * Django templates: each `{% tag args %}` closed by a later `{% endtag %}` is a `paired_statement`
 * holding its `tag_name`, its arguments and the statements between; any other tag is an
 * `unpaired_statement` (`tag_name`, then arguments). Arguments are `string` (quotes included),
 * `number`, `keyword`, `operator` or `variable`. `{# #}` is a `comment`; text and `{{ }}` give no node.
 */
internal object DjangoTemplateGrammar {
    private val tag = Regex("""\{%\s*(.*?)\s*%}|\{#.*?#}""", RegexOption.DOT_MATCHES_ALL)
    private val keywords = setOf("as", "with", "only", "in", "and", "or", "not", "is", "by", "silent")
    private val rawTags = setOf("comment", "verbatim")

    private class Open(val start: Int, val end: Int, val name: String, val head: List<SyntaxNode>) {
        val body = mutableListOf<SyntaxNode>()
    }

    fun parse(text: String): SyntaxTree {
        val src = StandInText(text)
        val root = mutableListOf<SyntaxNode>()
        val open = ArrayList<Open>()
        fun add(node: SyntaxNode) {
            (open.lastOrNull()?.body ?: root) += node
        }
        // A tag never closed is unpaired; what it gathered follows it.
        fun unpaired(tag: Open) {
            add(src.node("unpaired_statement", tag.start, tag.end, tag.head))
            tag.body.forEach(::add)
        }
        var at = 0
        while (true) {
            val match = tag.find(text, at) ?: break
            at = match.range.last + 1
            val inner = match.groups[1]
            if (inner == null) {
                add(src.node("comment", match.range.first, at, extra = true))
                continue
            }
            val head = arguments(src, text, inner.range.first, inner.range.last + 1)
            if (head.isEmpty()) continue
            val name = text.substring(src.startOf(head[0]), src.endOf(head[0]))
            val opener = name.removePrefix("end")
            if (name.startsWith("end") && open.any { it.name == opener }) {
                while (open.last().name != opener) unpaired(open.removeAt(open.size - 1))
                val tag = open.removeAt(open.size - 1)
                add(src.node("paired_statement", tag.start, at, tag.head + tag.body))
            } else if (name in rawTags) {
                // The body of comment and verbatim is not read.
                val end = Regex("""\{%\s*end$name\s*%}""").find(text, at)
                add(src.node(if (end == null) "unpaired_statement" else "paired_statement", match.range.first, end?.range?.last?.plus(1) ?: at, head))
                if (end != null) at = end.range.last + 1
            } else {
                open += Open(match.range.first, at, name, head)
            }
        }
        while (open.isNotEmpty()) unpaired(open.removeAt(open.size - 1))
        return src.tree("template", root)
    }

    /** The `tag_name` and argument nodes of a tag's inside, [start] to [end]. */
    private fun arguments(src: StandInText, text: String, start: Int, end: Int): List<SyntaxNode> {
        val out = mutableListOf<SyntaxNode>()
        var i = start
        while (i < end) {
            if (text[i].isWhitespace()) {
                i++
                continue
            }
            var j = i
            while (j < end && !text[j].isWhitespace()) {
                val c = text[j]
                if (c == '"' || c == '\'') {
                    j = text.indexOf(c, j + 1).let { if (it < 0 || it >= end) end else it + 1 }
                } else {
                    j++
                }
            }
            val word = text.substring(i, j)
            val type = when {
                out.isEmpty() -> "tag_name"
                word[0] == '"' || word[0] == '\'' -> "string"
                word in keywords -> "keyword"
                word.all { it.isDigit() || it == '.' || it == '-' } && word.any { it.isDigit() } -> "number"
                word.none { it.isLetterOrDigit() || it == '_' } -> "operator"
                else -> "variable"
            }
            out += src.node(type, i, j)
            i = j
        }
        return out
    }
}
