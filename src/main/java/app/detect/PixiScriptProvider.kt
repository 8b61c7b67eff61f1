package app.detect

import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

/**
 * Reads pixi tasks from the standalone `pixi.toml` (`[tasks]`) when there is one, otherwise from
 * `pyproject.toml` (`[tool.pixi.tasks]`). Both use the same table shape, only the file and the
 * lookup path differ.
 */
class PixiScriptProvider : ScriptProvider {
    override val id: String = "pixi"
    private val label = "pixi"

    override fun resolveScripts(project: PythonProject, names: Set<String>): List<PythonScript> {
        val standalone = project.findFile("pixi.toml")
        if (standalone != null) {
            val root = project.readToml(standalone)
            // A pixi.toml that cannot be read as TOML falls through to pyproject.toml. One that
            // parses but has no tasks table yields no scripts.
            if (root != null) return scriptsFrom(project, standalone, root.path("tasks"), listOf("tasks"))
        }

        val section = project.getToolSection("pixi") ?: return emptyList()
        val source = PathUtils.join(project.subdir, "pyproject.toml")
        return scriptsFrom(project, source, section.path("tasks"), listOf("tool", "pixi", "tasks"))
    }

    /** `container` is the `[tasks]` / `[tool.pixi.tasks]` table inside `source`. */
    private fun scriptsFrom(
        project: PythonProject,
        source: String,
        container: JsonNode,
        tablePath: List<String>,
    ): List<PythonScript> {
        if (!container.isObject) return emptyList()
        // An unreadable source leaves the line list empty, and the line is looked up in that list.
        val lines = project.settings.read(source)?.lines().orEmpty()

        return container.properties().map { (name, task) ->
            PythonScript(
                name = name,
                source = id,
                file = source,
                line = TomlLookup.resolveTomlLine(lines, tablePath, name),
                program = "pixi",
                args = listOf("run", name),
                installed = false,
                detail = describeTask(task),
            )
        }
    }

    /**
     * A task is a plain string (the command), or a table with `cmd`, `description` and/or
     * `depends-on`.
     */
    private fun describeTask(node: JsonNode): String? {
        if (node.isString) return node.asString()
        // A description takes priority over cmd, so a table with both shows only the description.
        if (node.path("description").isString) return node.path("description").asString()
        if (node.path("cmd").isString) return node.path("cmd").asString()
        // An array cmd is joined with spaces. It returns null when no strings remain, without
        // falling back to depends-on.
        if (node.path("cmd").isArray) {
            return node.path("cmd").values()
                .mapNotNull { if (it.isString) it.asString() else null }
                .joinToString(" ").ifEmpty { null }
        }
        // The hyphenated key wins whenever it is present. The underscore spelling is used only
        // when it is absent.
        val dependsOn = node.path("depends-on").takeIf { !it.isMissingNode }
            ?: node.path("depends_on")
        val deps = dependsOn.values().mapNotNull {
            // Entries may be task names or tables with a string task field. Anything else is
            // dropped, so depends-on = ["lint", {task = "test"}] gives "runs lint, test".
            if (it.isString) it.asString() else it.path("task").takeIf(JsonNode::isString)?.asString()
        }
        return if (deps.isNotEmpty()) "runs " + deps.joinToString(", ") else null
    }
}
