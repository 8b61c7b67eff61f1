package app.detect

import com.altatix.projectmodel.python.script.PythonScript

/**
 * Supplies the `PythonScript`s a project defines.
 */
interface ScriptProvider {
    /** The id this provider is known by. */
    val id: String

    /**
     * A plain, non-suspending call resolving the project's scripts against its declared packages.
     */
    fun resolveScripts(project: PythonProject, packages: Set<String>): List<PythonScript>
}
