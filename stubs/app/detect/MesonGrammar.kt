/*
 * Tokenizes meson.build text and parses the tokens by recursive descent into StandInText nodes.
 * The tokenizer drops comments and backslash line continuations, and it emits a line-end token
 * only outside brackets and never two in a row, so a call spread over several lines stays one
 * statement. The parser throws Fail on any unexpected token, and statements() catches it for each
 * statement.
 */
package app.detect

// Stands in for the meson tree-sitter grammar, which no registry serves.

/**
 * meson.build: a call `f(...)` is a `normal_command` whose `command` field is its `identifier`,
 * followed by its arguments: `key: value` is a `pair` (fields `key` and `value`), a `[...]` is a
 * `list`, a `{...}` is `dictionaries` of `pair`s, any other positional argument a `variableunit`
 * around its expression. Leaves are `string` (quotes included), `integer`, `boolean`, `identifier`.
 * Comments give no node. A statement that does not parse is skipped to its line end.
 */
internal object MesonGrammar {
    /** kind: 'w' word, 'n' number, 's' string, 'p' punctuation or operator, '\n' line end. */
    private class Token(val kind: Char, val start: Int, val end: Int, val text: String)

    private class Fail : RuntimeException()

    private val binary = setOf("+", "-", "*", "/", "%", "==", "!=", "<", ">", "<=", ">=", "and", "or", "in")

    fun parse(text: String): SyntaxTree {
        val src = StandInText(text)
        return src.tree("source_file", Parser(src, tokens(text)).statements(emptySet()))
    }

    private fun tokens(text: String): List<Token> {
        val out = mutableListOf<Token>()
        val n = text.length
        var depth = 0
        var i = 0
        while (i < n) {
            val c = text[i]
            val start = i
            val kind: Char
            when {
                c == '\n' -> {
                    i++
                    if (depth == 0 && out.isNotEmpty() && out.last().kind != '\n') out += Token('\n', start, i, "\n")
                    continue
                }
                c == '\\' && i + 1 < n && text[i + 1] == '\n' || c.isWhitespace() -> {
                    i += if (c == '\\') 2 else 1
                    continue
                }
                c == '#' -> {
                    while (i < n && text[i] != '\n') i++
                    continue
                }
                c == '\'' || (c == 'f' && i + 1 < n && text[i + 1] == '\'') -> {
                    if (c == 'f') i++
                    if (text.startsWith("'''", i)) {
                        i = text.indexOf("'''", i + 3).let { if (it < 0) n else it + 3 }
                    } else {
                        i++
                        while (i < n && text[i] != '\'' && text[i] != '\n') i += if (text[i] == '\\') 2 else 1
                        i = minOf(i + 1, n)
                    }
                    kind = 's'
                }
                c.isDigit() -> {
                    while (i < n && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    kind = 'n'
                }
                c.isLetter() || c == '_' -> {
                    while (i < n && (text[i].isLetterOrDigit() || text[i] == '_')) i++
                    kind = 'w'
                }
                else -> {
                    i += if (i + 1 < n && text.substring(i, i + 2) in setOf("==", "!=", "<=", ">=", "+=")) 2 else 1
                    if (c in "([{") depth++
                    if (c in ")]}") depth = maxOf(0, depth - 1)
                    kind = 'p'
                }
            }
            out += Token(kind, start, i, text.substring(start, i))
        }
        return out
    }

    private class Parser(val src: StandInText, val tokens: List<Token>) {
        var p = 0

        fun peek(k: Int = 0) = tokens.getOrNull(p + k)
        fun at(text: String, k: Int = 0) = peek(k)?.let { it.kind != 's' && it.text == text } == true
        fun next() = tokens.getOrNull(p++) ?: throw Fail()
        fun expect(text: String) = if (at(text)) next() else throw Fail()
        fun leaf(type: String, token: Token, field: String? = null) = src.node(type, token.start, token.end, field = field)

        /** Statements up to one of the words [until] or the end. */
        fun statements(until: Set<String>): List<SyntaxNode> {
            val out = mutableListOf<SyntaxNode>()
            while (true) {
                while (peek()?.kind == '\n') p++
                val token = peek() ?: break
                if (token.kind == 'w' && token.text in until) break
                val mark = p
                try {
                    out += statement()
                } catch (e: Fail) {
                    // Recovery moves at least one token past the start of the failed statement,
                    // then on to the next line end. The skipped text leaves no node, whereas a
                    // tree-sitter parser keeps such text in the tree as an ERROR node.
                    p = maxOf(p, mark + 1)
                    while (peek()?.let { it.kind != '\n' } == true) p++
                }
            }
            return out
        }

        fun statement(): SyntaxNode {
            val first = peek()!!
            if (first.kind == 'w' && first.text == "if") {
                val children = mutableListOf<SyntaxNode>()
                while (at("if") || at("elif") || at("else")) {
                    val word = next()
                    if (word.text != "else") children += expression()
                    children += statements(setOf("elif", "else", "endif"))
                }
                expect("endif")
                return src.node("if_condition", first.start, tokens[p - 1].end, children)
            }
            if (first.kind == 'w' && first.text == "foreach") {
                next()
                val children = mutableListOf(leaf("identifier", next()))
                if (at(",")) { next(); children += leaf("identifier", next()) }
                expect(":")
                children += expression()
                children += statements(setOf("endforeach"))
                expect("endforeach")
                return src.node("foreach_command", first.start, tokens[p - 1].end, children)
            }
            if (first.kind == 'w' && (first.text == "break" || first.text == "continue")) return leaf("keyword_${first.text}", next())
            val target = expression()
            if (at("=") || at("+=")) {
                next()
                val value = expression()
                return src.wrap("assignment", listOf(target, value))
            }
            return target
        }

        fun expression(): SyntaxNode {
            var left = unary()
            while (true) {
                val token = peek() ?: break
                if (token.kind != 's' && token.text in binary || token.text == "not" && at("in", 1)) {
                    if (next().text == "not") next()
                    left = src.wrap("operatorunit", listOf(left, unary()))
                } else if (at("?")) {
                    next()
                    val then = expression()
                    expect(":")
                    left = src.wrap("conditional_unit", listOf(left, then, expression()))
                } else {
                    break
                }
            }
            return left
        }

        fun unary(): SyntaxNode {
            if (at("not") || at("-") || at("!")) {
                val op = next()
                val operand = unary()
                return src.node("operatorunit", op.start, src.endOf(operand), listOf(operand))
            }
            var node = primary()
            while (true) {
                if (at(".")) {
                    next()
                    val name = next()
                    if (name.kind != 'w') throw Fail()
                    val args = if (at("(")) arguments() else emptyList()
                    node = src.node("method_expression", src.startOf(node), tokens[p - 1].end, listOf(node, leaf("identifier", name)) + args)
                } else if (at("[")) {
                    next()
                    val index = expression()
                    expect("]")
                    node = src.node("subscript", src.startOf(node), tokens[p - 1].end, listOf(node, index))
                } else {
                    return node
                }
            }
        }

        fun primary(): SyntaxNode {
            val token = next()
            return when {
                token.kind == 's' -> leaf("string", token)
                token.kind == 'n' -> leaf("integer", token)
                token.kind == 'w' && at("(") -> {
                    val args = arguments()
                    src.node("normal_command", token.start, tokens[p - 1].end, listOf(leaf("identifier", token, "command")) + args)
                }
                token.kind == 'w' && (token.text == "true" || token.text == "false") -> leaf("boolean", token)
                token.kind == 'w' -> leaf("identifier", token)
                token.text == "[" -> {
                    val items = items("]") { expression() }
                    src.node("list", token.start, tokens[p - 1].end, items)
                }
                token.text == "{" -> {
                    val items = items("}") {
                        val key = src.withField(expression(), "key")
                        expect(":")
                        src.wrap("pair", listOf(key, src.withField(expression(), "value")))
                    }
                    src.node("dictionaries", token.start, tokens[p - 1].end, items)
                }
                token.text == "(" -> {
                    val inner = expression()
                    expect(")")
                    src.node("parenthesized_expression", token.start, tokens[p - 1].end, listOf(inner))
                }
                else -> throw Fail()
            }
        }

        /** A call's arguments, `(` to `)`. */
        fun arguments(): List<SyntaxNode> {
            next()
            return items(")") {
                if (peek()?.kind == 'w' && at(":", 1)) {
                    val key = leaf("identifier", next(), "key")
                    next()
                    src.wrap("pair", listOf(key, src.withField(expression(), "value")))
                } else {
                    val value = expression()
                    if (value.type == "list" || value.type == "dictionaries") value else src.wrap("variableunit", listOf(value))
                }
            }
        }

        /** Comma-separated items up to and including [close]. */
        fun items(close: String, item: () -> SyntaxNode): List<SyntaxNode> {
            val out = mutableListOf<SyntaxNode>()
            while (!at(close)) {
                out += item()
                if (at(",")) next() else break
            }
            expect(close)
            return out
        }
    }
}
