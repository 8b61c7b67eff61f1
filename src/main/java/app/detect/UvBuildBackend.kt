package app.detect

import com.altatix.projectmodel.python.ResolvedPython

/**
 * uv-build always builds with `uv build`, so it needs `uv`.
 */
class UvBuildBackend : BuildBackend {
    private val name = "uv-build"
    override val label = "uv-build"
    override val modules = listOf("uv_build")
    override val needs = mapOf("uv" to "builds the package")
    /**
     * The manager is ignored here, unlike the fallback, which uses uv only when uv manages the
     * project.
     */
    override fun buildCommand(python: ResolvedPython) = listOf("uv", "build")
}
