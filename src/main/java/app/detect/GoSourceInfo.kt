package app.detect

/**
 * What a Go file says about itself: its comments and the packages it imports.
 *
 * @param comments every comment's text, trimmed (`//go:generate …` lines among them).
 * @param imports the import paths, unquoted.
 */
data class GoSourceInfo(
    val comments: List<String>,
    val imports: List<String>,
) {
    /** Reads a [GoSourceInfo] from Go source text over the go grammar. */
    object SourceParser {
        fun parse(content: String): GoSourceInfo {
            val tree = SyntaxParser.parse("go", content)
            val nodes = tree.root.descendants().toList()
            return GoSourceInfo(
                comments = nodes.filter { it.type == "comment" }.map { tree.text(it).trim() },
                imports = nodes.filter { it.type == "import_spec" }
                    .mapNotNull { it.childByField("path") }
                    .map { tree.text(it).trim('"', '`') },
            )
        }
    }
}
