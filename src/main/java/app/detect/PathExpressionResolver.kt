/*
 * Evaluation is a recursive walk over syntax nodes. resolve dispatches on node type, resolveCall
 * dispatches on the called function's name, and every join passes through joinPath, which
 * normalises segments and rejects escapes. Joined segments must be plain string literals, and any
 * other part makes the whole result null.
 */
package app.detect

/**
 * Resolves a path expression (pathlib or os.path calls, `/` joins, `.parent`) to a literal path,
 * starting from `__file__` or a known name in [imports].
 *
 * Returns a `/`-separated path with `.` and `..` resolved, or null when the expression does not
 * reduce to a literal path or steps above its root.
 */
class PathExpressionResolver(
    private val fileName: String,
    private val source: SyntaxTree,
    private val imports: Map<String, String>
) {
    /**
     * `__file__` resolves to fileName itself, so `.parent` or dirname is needed to reach its
     * directory. A string starting with / or ~ gives null, and a relative one is normalised, so
     * "a/./b" gives "a/b".
     */
    fun resolve(node: SyntaxNode): String? = when (node.type) {
        "identifier" ->
            if (source.text(node) == "__file__") fileName else imports[source.text(node)]
        "string" ->
            SyntaxNodeReader.stringValue(source, node)?.takeIf { !it.startsWith("/") && !it.startsWith("~") }
                ?.let { joinPath("", it) }
        "call" -> resolveCall(node)
        "attribute" ->
            when (node.field("attribute")?.let(source::text)) {
                "parent" -> node.field("object")?.let(::resolve)?.let(::parentOf)
                else -> null
            }
        "binary_operator" -> {
            val left = node.field("left")
            val right = node.field("right")
            // Only a bare `/` between the operands counts as a join; any other operator gives
            // null.
            if (left != null && right != null && SyntaxNodeReader.textBetween(source, left, right) == "/") {
                val base = resolve(left) ?: return null
                // The right operand must be a string literal, so `BASE / name` with a variable is
                // null. `BASE / "a" / "b"` works because the left operand nests.
                val part = textOf(right) ?: return null
                joinPath(base, part)
            } else null
        }
        "parenthesized_expression" -> node.children.firstOrNull { !it.isExtra }?.let(::resolve)
        else -> null
    }

    private fun resolveCall(node: SyntaxNode): String? {
        val function = node.field("function") ?: return null
        // Keyword arguments are dropped and never affect the result.
        val arguments = node.field("arguments")?.children?.filter { !it.isExtra }
            ?.filter { it.type != "keyword_argument" } ?: emptyList()

        val name = when (function.type) {
            "identifier" -> source.text(function)
            "attribute" -> function.field("attribute")?.let(source::text)
            else -> null
        } ?: return null
        // Only method-style calls have a receiver; bare calls such as Path(...) have none.
        val receiver = if (function.type == "attribute") function.field("object") else null

        return when (name) {
            "joinpath" -> {
                receiver ?: return null
                val base = resolve(receiver) ?: return null
                // The return inside map leaves resolveCall with null as soon as any argument is
                // not a literal.
                val parts = arguments.map { textOf(it) ?: return null }
                joinPath(base, parts.joinToString("/"))
            }
            "join" -> if (receiver != null && source.text(receiver).endsWith("path"))
                joinFirstArg(arguments) else null
            "fspath", "abspath", "realpath", "str", "normpath" ->
                arguments.singleOrNull()?.let(::resolve)
            "PosixPath", "Path", "PurePath" -> joinFirstArg(arguments)
            "expanduser", "resolve", "absolute" ->
                if (receiver != null && arguments.isEmpty()) resolve(receiver) else null
            "dirname" -> arguments.singleOrNull()?.let(::resolve)?.let(::parentOf)
            else -> null
        }
    }

    /** `os.path.join(a, b, …)` and `Path(a, b, …)` share this shape. */
    private fun joinFirstArg(arguments: List<SyntaxNode>): String? {
        val base = resolve(arguments.firstOrNull() ?: return null) ?: return null
        val parts = arguments.drop(1).map { textOf(it) ?: return null }
        return joinPath(base, parts.joinToString("/"))
    }

    private fun textOf(node: SyntaxNode) =
        SyntaxNodeReader.stringValue(source, node)

    private fun parentOf(path: String): String? =
        if (path.isEmpty()) null else path.substringBeforeLast('/', "")

    /** Resolves `base + extra` (extra `/`-separated, may contain `.` and `..`); null if it escapes. */
    private fun joinPath(base: String, extra: String): String? {
        val parts = base.split('/').filter { it.isNotEmpty() }.toMutableList()
        // Each ".." removes one segment, and removing past the root returns null; for example,
        // base "a" joined with "../.." escapes.
        for (part in extra.split('/')) {
            when (part) {
                "", "." -> {}
                ".." -> if (parts.isEmpty()) return null else parts.removeAt(parts.size - 1)
                else -> parts.add(part)
            }
        }
        return parts.joinToString("/")
    }
}
