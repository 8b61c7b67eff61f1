/*
 * Describes the hatchling build backend and picks its build command from the project's Python
 * manager.
 */
package app.detect

import com.altatix.projectmodel.python.ResolvedPython

class HatchlingBackend : BuildBackend {
    private val id = "hatchling"
    override val label = "hatchling"
    override val modules = listOf("hatchling.build")

    /**
     * Only the manager id "hatch" gets `hatch build`; every other manager gets the shared fallback
     * command.
     */
    override fun buildCommand(python: ResolvedPython): List<String> =
        if (python.manager.id == "hatch") listOf("hatch", "build")
        else BuildBackend.fallbackCommand(python)
}
