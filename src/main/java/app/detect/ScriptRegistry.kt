/*
 * Gathers scripts from every registered provider for one project, computing the package set once
 * and sharing it with each provider.
 */
package app.detect

import com.altatix.projectmodel.python.script.PythonScript

object ScriptRegistry {
    private val sources: List<ScriptProvider> = listOf(
        ProjectScriptSource(),
        PoetryScriptSource(),
        PdmScriptProvider(),
        HatchTool(),
        PixiScriptProvider(),
        PoeTaskSource(),
        TaskipyScripts(),
        ToxScripts(),
        NoxScriptProvider(),
    )

    fun collectScripts(project: PythonProject, names: List<String>): List<PythonScript> {
        val packages = RequirementsCollector.collect(project, names)
        val all = sources.flatMap { provider ->
            runCatching { provider.resolveScripts(project, packages) }.getOrDefault(emptyList())
        }
        // Entries with identical command lines are merged, and the earlier provider in the list
        // wins.
        return all.distinctBy { listOf(it.program) + it.args }
    }
}
