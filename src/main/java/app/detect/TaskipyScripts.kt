/*
 * Builds one runnable script per taskipy task declared in pyproject.toml. Each script points at
 * its key's line and is marked installed when the collected package names include taskipy.
 */
package app.detect

import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

/**
 * taskipy — each key in [tool.taskipy.tasks] becomes a `task <name>`
 * script. The task's value (a command, or a {cmd, help} table) gives the
 * description: the help text if present, otherwise the command.
 */
class TaskipyScripts : ScriptProvider
{
    override val id = "taskipy"
    private val source = "taskipy"

    override fun resolveScripts(project: PythonProject,
                                names: Set<String>): List<PythonScript>
    {
        // path() yields a missing node rather than null, so an absent "tasks" key is caught by the
        // isObject check below.
        val tasks = project.getToolSection(source)?.path("tasks")
            ?: return emptyList()
        if (!tasks.isObject) return emptyList()
        val pyproject = PathUtils.join(project.subdir, "pyproject.toml")
        // An unreadable pyproject gives no lines to the line lookup.
        val lines = project.settings.read(pyproject)
            ?.lines().orEmpty()
        // One installed flag is shared by every task.
        val installed = RequirementsCollector.containsPackage(names, "taskipy")
        return tasks.properties().map { (name, definition) ->
            PythonScript(
                name, id, pyproject,
                TomlLookup.resolveTomlLine(
                    lines, pyprojectKeys, name), "task", listOf(name),
                installed = installed,
                detail = extractDescription(definition))
        }
    }

    private fun extractDescription(node: JsonNode): String?
    {
        // Any other node type, such as a number or an array, yields no description.
        return when
        {
            node.isString -> node.asString().takeIf(String::isNotBlank)
            // A blank or non-string help falls back to cmd, so {help = "", cmd = "pytest"} gives
            // "pytest".
            node.isObject ->
                node.path("help").takeIf { it.isString }
                    ?.asString()?.takeIf(String::isNotBlank)
                    ?: node.path("cmd").takeIf { it.isString }
                        ?.asString()?.takeIf(String::isNotBlank)
            else -> null
        }
    }

    private companion object
    {
        private val pyprojectKeys = listOf("tool", "taskipy", "tasks")
    }
}
