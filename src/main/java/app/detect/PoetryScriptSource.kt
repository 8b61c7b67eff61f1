/*
 * Reports the scripts in the tool.poetry.scripts table, reusing ProjectScriptSource.readScripts
 * under the "poetry" source id.
 */
package app.detect

import com.altatix.projectmodel.python.script.PythonScript

class PoetryScriptSource : ScriptProvider {
    override val id = "poetry"
    private val tableHeader = "[tool.poetry.scripts]"

    override fun resolveScripts(project: PythonProject, packages: Set<String>): List<PythonScript> =
        ProjectScriptSource.readScripts(project, id, listOf("tool", "poetry", "scripts"))
}
