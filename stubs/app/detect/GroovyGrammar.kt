package app.detect

// Stands in for the groovy tree-sitter grammar, which no registry serves.

/**
 * The Groovy DSL of Gradle scripts. The root holds statements: a `command` ends at a line break or
 * `;`, an `end_command` at a `}` or the end of the text; a line ending in an operator or a comma
 * goes on. A statement's children are, in order:
 * - `unit`: a property chain `a.b.c`, one `identifier` per name, a name called with parentheses
 *   being a `func` (`identifier`, then `arg_block`); `x[i]` adds a `list`;
 * - `string` (quotes included, no children), `number`, `operators`, `arg_spliter` (a comma);
 * - `list` (`[...]`) and `arg_block` (`(...)`), holding such items;
 * - `block`: a closure `{ ... }` with the unit (or the list and its chained unit) just before it
 *   first, then the closure's statements.
 * Comments give no node.
 */
internal object GroovyGrammar {
    /** kind: 'w' word, 'n' number, 's' string, 'o' operator, 'p' punctuation, '\n' line end. */
    private class Token(val kind: Char, val start: Int, val end: Int, val text: String, val spaced: Boolean)

    private val operators = listOf(
        "..<", "==~", "<=>", "->", "?:", "==", "!=", "<=", ">=", "&&", "||", "+=", "-=", "*=", "/=",
        "<<", ">>", "++", "--", "**", "=~", "..", "::", ".&",
    )
    private val continuing = setOf("operators", "arg_spliter")

    fun parse(text: String): SyntaxTree {
        val src = StandInText(text)
        return src.tree("source_file", Parser(src, tokens(text)).statements())
    }

    private fun tokens(text: String): List<Token> {
        val out = mutableListOf<Token>()
        val n = text.length
        var spaced = true
        var i = 0
        while (i < n) {
            val c = text[i]
            val start = i
            val kind: Char
            var value: String? = null
            when {
                c == '\n' -> {
                    out += Token('\n', i, ++i, "\n", true)
                    spaced = true
                    continue
                }
                c.isWhitespace() || (c == '\\' && i + 1 < n && text[i + 1] == '\n') -> {
                    i += if (c == '\\') 2 else 1
                    spaced = true
                    continue
                }
                text.startsWith("//", i) -> {
                    while (i < n && text[i] != '\n') i++
                    continue
                }
                text.startsWith("/*", i) -> {
                    i = text.indexOf("*/", i + 2).let { if (it < 0) n else it + 2 }
                    spaced = true
                    continue
                }
                c == '"' || c == '\'' -> {
                    i = stringEnd(text, i)
                    kind = 's'
                }
                c.isDigit() -> {
                    while (i < n && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    if (i + 1 < n && text[i] == '.' && text[i + 1].isDigit()) {
                        i++
                        while (i < n && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    }
                    kind = 'n'
                }
                Character.isJavaIdentifierStart(c) -> {
                    while (i < n && Character.isJavaIdentifierPart(text[i])) i++
                    kind = 'w'
                }
                text.startsWith("?.", i) || text.startsWith("*.", i) -> {
                    i += 2
                    kind = 'p'
                    value = "."
                }
                else -> {
                    i += operators.firstOrNull { text.startsWith(it, i) }?.length ?: 1
                    kind = if (i == start + 1 && c in "()[]{},;.") 'p' else 'o'
                }
            }
            out += Token(kind, start, i, value ?: text.substring(start, i), spaced)
            spaced = false
        }
        return out
    }

    /** The end of the string starting at [start]: quotes, triple quotes, escapes and `${...}`. */
    private fun stringEnd(text: String, start: Int): Int {
        val quote = text[start]
        val triple = text.startsWith("$quote$quote$quote", start)
        var i = start + if (triple) 3 else 1
        while (i < text.length) {
            val c = text[i]
            when {
                c == '\\' -> i += 2
                triple && text.startsWith("$quote$quote$quote", i) -> return i + 3
                !triple && c == quote -> return i + 1
                !triple && c == '\n' -> return i
                quote == '"' && text.startsWith("\${", i) -> {
                    var depth = 0
                    i++
                    do {
                        if (text[i] == '{') depth++ else if (text[i] == '}') depth--
                        i++
                    } while (i < text.length && depth > 0)
                }
                else -> i++
            }
        }
        return text.length
    }

    private class Parser(val src: StandInText, val tokens: List<Token>) {
        var p = 0

        fun peek(k: Int = 0) = tokens.getOrNull(p + k)
        fun isPunct(token: Token?, text: String) = token != null && token.kind == 'p' && token.text == text
        fun leaf(type: String, token: Token) = src.node(type, token.start, token.end)
        fun previousEnd() = tokens[p - 1].end

        /** Statements up to a `}` or the end. */
        fun statements(): List<SyntaxNode> {
            val out = mutableListOf<SyntaxNode>()
            while (true) {
                while (peek()?.let { it.kind == '\n' || isPunct(it, ";") } == true) p++
                val token = peek() ?: break
                if (isPunct(token, "}")) break
                if (isPunct(token, ")") || isPunct(token, "]")) {
                    p++
                    continue
                }
                val items = items(null)
                val end = peek()
                val ended = end != null && (end.kind == '\n' || isPunct(end, ";"))
                out += src.wrap(if (ended) "command" else "end_command", items)
            }
            return out
        }

        /**
         * Items up to the statement's end ([close] null) or up to [close]: line breaks and `;` count
         * only in a statement.
         */
        fun items(close: String?): List<SyntaxNode> {
            val out = mutableListOf<SyntaxNode>()
            // Where the unit (or list and unit) that a following closure takes starts; -1 for none.
            var callee = -1
            while (true) {
                val token = peek() ?: break
                if (token.kind == '\n' || isPunct(token, ";")) {
                    if (close != null || (token.kind == '\n' && out.lastOrNull()?.type in continuing)) {
                        p++
                        continue
                    }
                    break
                }
                if (token.kind == 'p' && token.text in setOf(")", "]", "}")) break
                if (isPunct(token, ",")) {
                    out += leaf("arg_spliter", token)
                    p++
                    callee = -1
                    continue
                }
                if (isPunct(token, "{")) {
                    val head = if (callee >= 0) out.subList(callee, out.size).toList() else emptyList()
                    if (callee >= 0) out.subList(callee, out.size).clear()
                    out += block(head)
                    callee = -1
                    if (dotFollows()) {
                        callee = out.size
                        out += unit()
                    }
                    continue
                }
                val at = out.size
                out += element()
                callee = if (out[at].type == "unit" || out[at].type == "list") at else -1
            }
            return out
        }

        /** One item: a unit, or a literal, list or parenthesized group with the unit chained to it. */
        fun element(): List<SyntaxNode> {
            val token = peek()!!
            if (token.kind == 'w') return listOf(unit())
            val first = when {
                isPunct(token, "[") -> group("list", "]")
                isPunct(token, "(") -> group("arg_block", ")")
                token.kind == 's' -> leaf("string", tokens[p++])
                token.kind == 'n' -> leaf("number", tokens[p++])
                else -> leaf("operators", tokens[p++])
            }
            return if (first.type != "operators" && dotFollows()) listOf(first, unit()) else listOf(first)
        }

        /** `a.b(c).d`: names, and calls as `func`. */
        fun unit(): SyntaxNode {
            val parts = mutableListOf<SyntaxNode>()
            do {
                val name = leaf("identifier", tokens[p++])
                parts += if (isPunct(peek(), "(")) src.wrap("func", listOf(name, group("arg_block", ")"))) else name
                while (isPunct(peek(), "[") && !peek()!!.spaced) parts += group("list", "]")
            } while (dotFollows())
            return src.wrap("unit", parts)
        }

        /** True, past the dot, when a `.name` follows, maybe on the next line. */
        fun dotFollows(): Boolean {
            var k = 0
            while (peek(k)?.kind == '\n') k++
            if (!isPunct(peek(k), ".") || peek(k + 1)?.kind != 'w') return false
            p += k + 1
            return true
        }

        /** `(...)` or `[...]`. */
        fun group(type: String, close: String): SyntaxNode {
            val open = tokens[p++]
            val inner = items(close)
            if (isPunct(peek(), close)) p++
            return src.node(type, open.start, previousEnd(), inner)
        }

        /** A closure: [head], then its statements. */
        fun block(head: List<SyntaxNode>): SyntaxNode {
            val open = tokens[p++]
            val body = statements()
            if (isPunct(peek(), "}")) p++
            return src.node("block", head.firstOrNull()?.let(src::startOf) ?: open.start, previousEnd(), head + body)
        }
    }
}
