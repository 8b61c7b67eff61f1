/*
 * Turns a script table in pyproject, here project.scripts, into PythonScript entries. The
 * companion readScripts is shared with providers that pass their own key path and source id. Each
 * entry runs as an executable named after its key, with no arguments, and is always marked
 * installed. The script's target callable becomes its detail text.
 */
package app.detect

import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

class ProjectScriptSource : ScriptProvider {
    override val id = "project"
    private val tableHeader = "[project.scripts]"

    override fun resolveScripts(project: PythonProject, packages: Set<String>): List<PythonScript> =
        readScripts(project, id, listOf("project", "scripts"))

    companion object {
        fun readScripts(project: PythonProject, sourceId: String, keyPath: List<String>): List<PythonScript> {
            var subtree: JsonNode? = project.pyproject
            for (part in keyPath) {
                subtree = subtree?.path(part)
            }

            val table = subtree?.takeIf { it.isObject } ?: return emptyList()

            val pyprojectPath = PathUtils.join(project.subdir, "pyproject.toml")
            val content = project.settings.read(pyprojectPath)
            val lines = content?.lines() ?: emptyList()

            // A value may be a plain string or a table with callable or reference, and entries
            // with none of these, or a blank one, are dropped. For example, foo = "pkg.cli:main"
            // gives program "foo" and detail "pkg.cli:main".
            return table.properties().mapNotNull { (key, value) ->
                val callable = when {
                    value.isString -> value.asString()
                    value.path("callable").isString -> value.path("callable").asString()
                    value.path("reference").isString -> value.path("reference").asString()
                    else -> null
                }?.takeIf { it.isNotBlank() } ?: return@mapNotNull null

                PythonScript(
                    name = key,
                    source = sourceId,
                    file = pyprojectPath,
                    line = TomlLookup.resolveTomlLine(lines, keyPath, key),
                    program = key,
                    args = emptyList(),
                    installed = true,
                    detail = callable,
                )
            }
        }
    }
}
