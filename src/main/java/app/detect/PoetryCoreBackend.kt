package app.detect

import com.altatix.projectmodel.python.ResolvedPython

/**
 * poetry-core, built with `poetry build` when poetry manages the project.
 */
class PoetryCoreBackend : BuildBackend {
    private val name = "poetry-core"
    override val label = "poetry-core"
    override val modules = listOf("poetry.core.masonry.api", "poetry.masonry.api")
    /**
     * Outside poetry, this becomes `uv build` under uv, else the build module through the run
     * command.
     */
    override fun buildCommand(python: ResolvedPython) =
        if (python.manager.id == "poetry") listOf("poetry", "build") else BuildBackend.fallbackCommand(python)
}
