package app.detect

/**
 * Query surface for waf projects. Scripts are parsed with the python
 * grammar, not executed.
 */
object WafProject {
    val wafCommands: Set<String> = setOf("options", "init", "shutdown")

    /** True when a `waf` file sits in the given directory. */
    fun isWafProject(path: String, files: PathUtils): Boolean =
        files.exists(PathUtils.join(PathUtils.normalize(path), "waf"))

    /** Names of the top-level, non-underscore functions defined in a python file. */
    fun listPublicFunctions(path: String, files: PathUtils): List<String> {
        val source = files.read(path) ?: return emptyList()
        // A parse failure yields an empty list instead of an exception.
        val tree = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: return emptyList()
        val names = tree.rootNode().children().mapNotNull { node: SyntaxNode ->
            val definition = if (node.type() == "decorated_definition") node.field("definition") else node
            definition
                ?.takeIf { it.type() == "function_definition" }
                ?.field("name")
                ?.let { tree.textOf(it) }
        }
        // A redefined name is listed once, at its first position.
        return names.filterNot { it.startsWith("_") }.distinct()
    }
}
