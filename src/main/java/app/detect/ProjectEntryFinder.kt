/*
 * Picks an entry script from project-relative paths. Fixed common names come first, then
 * `__main__.py` files in top-level or src packages, where a package named after the project is
 * preferred. The project name comes from the first non-blank metadata name, then the directory
 * name, then the caller's fallback.
 */
package app.detect

import tools.jackson.databind.JsonNode

/** Guesses a project's entry script and name from its files and metadata. */
object ProjectEntryFinder {
    /**
     * List order sets priority, so main.py wins over app.py when both exist.
     */
    private val entryFileNames = listOf("main.py", "app.py", "run.py", "cli.py", "__main__.py", "src/main.py", "src/app.py")

    fun guessEntryFile(
        project: PythonProject,
        files: List<String>,
    ): String? {
        val present = files.toSet()
        val good = entryFileNames.firstOrNull { it in present }
        if (good != null) return good

        val packages =
            files
                .filter { path ->
                    val parts = path.split('/')
                    // Only pkg/__main__.py or src/pkg/__main__.py match. Deeper nesting is
                    // ignored.
                    parts.last() == "__main__.py" && (parts.size == 2 || (parts.size == 3 && parts.first() == "src"))
                }.sorted()
        val named = projectName(project, "").replace('-', '_')
        // For example, the name my-tool becomes my_tool and picks src/my_tool/__main__.py over
        // src/aaa/__main__.py. With no match, the alphabetically first path wins.
        return packages.firstOrNull { it.split('/').dropLast(1).last() == named } ?: packages.firstOrNull()
    }

    fun projectName(
        project: PythonProject,
        fallback: String,
    ): String {
        val pyproject = project.pyproject
        val declared: List<JsonNode?> =
            listOf(
                pyproject?.path("project")?.path("name"),
                project.getToolSection("poetry")?.path("name"),
            )
        // [project].name is checked before poetry's name. Non-string and blank values are skipped.
        return declared.firstNotNullOfOrNull { it?.takeIf { node -> node.isString }?.asString()?.ifBlank { null } }
            ?: project.projectDir.fileName
                ?.toString()
                ?.ifBlank { null }
            ?: fallback
    }
}
