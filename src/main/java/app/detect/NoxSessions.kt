package app.detect

import com.altatix.sourceparser.nox.NoxSession

/** Reads the sessions a parsed `noxfile.py` defines. */
object NoxSessions {

    /**
     * The functions decorated with `@nox.session` or `@session`, in file order. The session name is
     * the decorator's `name=` when given, else the function's name. A session is a default one
     * unless the decorator says `default=False` or a `nox.options.sessions` list leaves it out.
     */
    fun sessionsOf(tree: SyntaxTree): List<NoxSession> {
        val root = tree.root()
        val selected = root.children.firstNotNullOfOrNull { optionSessions(tree, it) }
        return root.children.filter { it.type == "decorated_definition" }.mapNotNull { definition ->
            val function = definition.childByField("definition")?.takeIf { it.type == "function_definition" }
                ?: return@mapNotNull null
            val decorator = definition.children.filter { it.type == "decorator" }
                .mapNotNull { it.children.firstOrNull() }
                .firstOrNull { callee(tree, it) in sessionDecorators } ?: return@mapNotNull null
            val keywords = decorator.takeIf { it.type == "call" }?.childByField("arguments")?.children
                ?.filter { it.type == "keyword_argument" }
                ?.associate { tree.text(it.childByField("name")!!) to it.childByField("value")!! }
                .orEmpty()
            val name = keywords["name"]?.let { stringValue(tree, it) }
                ?: function.childByField("name")?.let(tree::text) ?: return@mapNotNull null
            val optedOut = keywords["default"]?.type == "false"
            NoxSession(
                name = name,
                note = docstring(tree, function),
                default = !optedOut && (selected == null || name in selected),
                line = function.line,
            )
        }
    }

    /** The names `nox.options.sessions = [...]` lists at the top level, or null for another statement. */
    private fun optionSessions(tree: SyntaxTree, statement: SyntaxNode): List<String>? {
        val assignment = statement.takeIf { it.type == "expression_statement" }
            ?.children?.firstOrNull()?.takeIf { it.type == "assignment" } ?: return null
        if (assignment.childByField("left")?.let(tree::text) != "nox.options.sessions") return null
        val value = assignment.childByField("right") ?: return null
        return value.children.mapNotNull { stringValue(tree, it) }
    }

    /** The dotted name a decorator calls or names: `nox.session` for `@nox.session(python="3.12")`. */
    private fun callee(tree: SyntaxTree, node: SyntaxNode): String? = when (node.type) {
        "call" -> node.childByField("function")?.let { callee(tree, it) }
        "identifier", "attribute" -> tree.text(node)
        else -> null
    }

    /** The first non-blank line of the function's docstring, or null without one. */
    private fun docstring(tree: SyntaxTree, function: SyntaxNode): String? =
        function.childByField("body")?.children?.firstOrNull()
            ?.takeIf { it.type == "expression_statement" }
            ?.children?.firstOrNull()
            ?.let { stringValue(tree, it) }
            ?.lines()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }

    /** A plain string literal's contents, or null for any other expression. */
    private fun stringValue(tree: SyntaxTree, node: SyntaxNode): String? {
        if (node.type != "string") return null
        return node.children.filter { it.type == "string_content" }.joinToString("") { tree.text(it) }
    }

    private val sessionDecorators = setOf("nox.session", "session")
}
