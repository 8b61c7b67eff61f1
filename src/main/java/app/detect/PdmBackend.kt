/*
 * Describes pdm-backend, built with `pdm build` when pdm manages the project, otherwise with the
 * shared fallback command.
 */
package app.detect

import com.altatix.projectmodel.python.ResolvedPython

class PdmBackend : BuildBackend {
    private val name = "pdm-backend"
    override val label = "pdm-backend"
    /**
     * Either module, or any submodule of one, selects this backend in BackendDetector.
     */
    override val modules = listOf("pdm.backend", "pdm.pep517.api")
    override fun buildCommand(python: ResolvedPython) =
        if (python.manager.id == "pdm") listOf("pdm", "build") else BuildBackend.fallbackCommand(python)
}
