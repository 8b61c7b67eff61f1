/*
 * Collects poethepoet tasks from three places in a fixed order: the poe tool section of
 * pyproject.toml, then poe_tasks.toml, then poe_tasks.json. In each file a nested tool.poe.tasks
 * table is used if present, and otherwise a top-level tasks table. Every task becomes a
 * PythonScript run as "poe <task>". Its line number comes from a TOML or JSON lookup, and its
 * detail text is built by describeTask and describeSteps. Task keys starting with an underscore
 * are skipped, and only the first task of each name is kept.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

class PoeTaskSource : ScriptProvider {
    override val id = "poe"

    override fun resolveScripts(project: PythonProject, packages: Set<String>): List<PythonScript> {
        // Scripts count as installed only when poethepoet is among the given packages.
        val poeInstalled = RequirementsCollector.containsPackage(packages, "poethepoet")
        val tasks = mutableListOf<PythonScript>()

        // This path is only used to re-read the raw text for the line lookup; the task table
        // itself comes from the already parsed tool section.
        val pyprojectFile = PathUtils.join(project.subdir, "pyproject.toml")
        val tool = project.getToolSection("poe")

        // path() yields a missing node rather than null for absent keys, so the isObject check is
        // what rejects both absent and non-table values.
        val pyprojectTasks = tool?.path("tasks")?.takeIf { it.isObject }
        if (pyprojectTasks != null) {
            tasks.addAll(
                collectTasks(project, pyprojectFile, pyprojectTasks,
                    listOf("tool", "poe", "tasks"), poeInstalled),
            )
        }

        val poeTasksToml = project.findFile("poe_tasks.toml")
        if (poeTasksToml != null) {
            val content = project.readToml(poeTasksToml)
            // The nested layout takes priority: the flat tasks table is only consulted when no
            // tool.poe.tasks table exists.
            val toolTasks = content?.path("tool")?.path("poe")?.path("tasks")?.takeIf { it.isObject }
            val flatTasks = content?.path("tasks")?.takeIf { it.isObject }
            if (toolTasks != null) {
                tasks.addAll(
                    collectTasks(project, poeTasksToml, toolTasks,
                        listOf("tool", "poe", "tasks"), poeInstalled),
                )
            } else if (flatTasks != null) {
                tasks.addAll(
                    collectTasks(project, poeTasksToml, flatTasks, listOf("tasks"), poeInstalled),
                )
            }
        }

        val poeTasksJson = project.findFile("poe_tasks.json")
        if (poeTasksJson != null) {
            val content = project.settings.read(poeTasksJson)
            // A parse failure becomes null, so malformed JSON adds no tasks instead of aborting
            // the whole provider.
            val json = content?.let { text ->
                runCatching {
                    // Strip a leading byte-order mark before parsing.
                    Json.mapper.readTree(text.removePrefix("\uFEFF"))
                }.getOrNull()
            }
            val toolTasks = json?.path("tool")?.path("poe")?.path("tasks")?.takeIf { it.isObject }
            val flatTasks = json?.path("tasks")?.takeIf { it.isObject }
            // The raw text is required because JsonLineFinder searches the source string rather
            // than the parsed tree.
            if (content != null) {
                if (toolTasks != null) {
                    tasks.addAll(
                        collectTasksFromSource(poeTasksJson, content, toolTasks,
                            listOf("tool", "poe", "tasks"), poeInstalled),
                    )
                } else if (flatTasks != null) {
                    tasks.addAll(
                        collectTasksFromSource(poeTasksJson, content, flatTasks,
                            listOf("tasks"), poeInstalled),
                    )
                }
            }
        }

        // distinctBy keeps the first occurrence, so the block order above sets precedence. For
        // example, a "test" task defined in both pyproject and poe_tasks.json keeps the pyproject
        // entry.
        return tasks.distinctBy { it.name }
    }

    private fun collectTasks(project: PythonProject, path: String, node: JsonNode, keyPath: List<String>, poeInstalled: Boolean): List<PythonScript> {
        // An unreadable file gives an empty line list, leaving the TOML line lookup nothing to
        // search.
        val content = project.settings.read(path)
        val lines = content?.lines() ?: emptyList()
        return node.properties()
            .filter { !it.key.startsWith("_") }
            .map { (key, value) ->
                PythonScript(
                    name = key,
                    source = id,
                    file = path,
                    line = TomlLookup.resolveTomlLine(lines, keyPath, key),
                    program = "poe",
                    args = listOf(key),
                    installed = poeInstalled,
                    detail = describeTask(value),
                )
            }
    }

    /**
     * The JSON counterpart of collectTasks, which reuses the text already read by the caller. The
     * task name is appended to keyPath, so the lookup targets the task key itself.
     */
    private fun collectTasksFromSource(path: String, content: String, node: JsonNode, keyPath: List<String>, poeInstalled: Boolean): List<PythonScript> {
        return node.properties()
            .filter { !it.key.startsWith("_") }
            .map { (key, value) ->
                PythonScript(
                    name = key,
                    source = id,
                    file = path,
                    line = JsonLineFinder.findLine(content, keyPath + key),
                    program = "poe",
                    args = listOf(key),
                    installed = poeInstalled,
                    detail = describeTask(value),
                )
            }
    }

    /**
     * A string task is described by its text and an array by its steps. For an object, a non-blank
     * help wins, then the first non-blank of cmd, shell, script, expr or ref, then sequence or
     * parallel steps. For example, {"help": "", "cmd": "pytest"} gives "pytest".
     */
    private fun describeTask(node: JsonNode): String? = when {
        node.isString -> node.asString().takeIf { it.isNotBlank() }
        node.isArray -> describeSteps(node)
        node.isObject -> {
            node.path("help").takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
                ?: listOf("cmd", "shell", "script", "expr", "ref").firstNotNullOfOrNull { k ->
                    node.path(k).takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }
                }
                ?: listOf("sequence", "parallel").firstNotNullOfOrNull { k ->
                    node.path(k).takeIf { it.isArray }?.let { describeSteps(it) }
                }
        }
        else -> null
    }

    /**
     * Joins the readable steps with commas, and returns null when none remain. For example,
     * ["lint", {"ref": "test"}, 3] gives "lint, test".
     */
    private fun describeSteps(node: JsonNode): String? =
        node.values()
            .mapNotNull { entry ->
                when {
                    entry.isString -> entry.asString().takeIf { it.isNotBlank() }
                    // For object steps, ref is preferred over cmd.
                    entry.isObject -> entry.path("ref").takeIf { it.isString }?.asString()
                        ?: entry.path("cmd").takeIf { it.isString }?.asString()
                    else -> null
                }
            }
            .joinToString(", ")
            .takeIf { it.isNotEmpty() }
}
