/*
 * Maps each entry of the pdm scripts table in pyproject.toml, except "_", to a PythonScript run as
 * `pdm run <name>`. The entry's line is found by TomlLookup and its detail comes from describe.
 * Scripts are never marked installed here.
 */
package app.detect

import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

/** Reads `[tool.pdm.scripts]` from `pyproject.toml`. */
class PdmScriptProvider : ScriptProvider {
    @get:JvmName("getId")
    override val id: String = "pdm"
    private val label = "pdm"

    override fun resolveScripts(project: PythonProject, names: Set<String>): List<PythonScript> {
        val section = project.getToolSection("pdm") ?: return emptyList()
        val scripts = section.path("scripts")
        // path returns a missing node rather than null, so this check also covers an absent
        // scripts key.
        if (!scripts.isObject) return emptyList()

        val source = PathUtils.join(project.subdir, "pyproject.toml")
        val lines = project.settings.read(source)?.lines().orEmpty()

        return scripts.properties()
            .filter { it.key != "_" } // the "_" entry is skipped
            .map { (name, node) ->
                PythonScript(
                    name = name,
                    source = id,
                    file = source,
                    line = TomlLookup.resolveTomlLine(lines, SCRIPTS_PATH, name),
                    program = "pdm",
                    args = listOf("run", name),
                    installed = false,
                    detail = describe(node),
                )
            }
    }

    /** A script is a plain string, or an object (help, cmd/shell/call or composite). */
    private fun describe(node: JsonNode): String? {
        // Precedence is plain string, then help, then the first of cmd, shell or call, then
        // composite: {cmd = ["pytest", "-x"]} gives "pytest -x", and composite ["lint", "test"]
        // gives "lint, test".
        if (node.isString) return node.asString()
        if (node.path("help").isString) return node.path("help").asString()
        // the first of cmd/shell/call that is a string or an array decides
        for (key in listOf("cmd", "shell", "call")) {
            val value = node.path(key)
            if (value.isString) return value.asString()
            // An array returns at once even when it holds no strings, giving null without checking
            // later keys.
            if (value.isArray) {
                return value.values().mapNotNull { if (it.isString) it.asString() else null }
                    .joinToString(" ").ifEmpty { null }
            }
        }
        val composite = node.path("composite")
        if (composite.isArray) {
            return composite.values().mapNotNull { if (it.isString) it.asString() else null }
                .joinToString(", ").ifEmpty { null }
        }
        return null
    }

    private companion object {
        val SCRIPTS_PATH = listOf("tool", "pdm", "scripts")
    }
}
