package app.detect

import com.altatix.projectmodel.python.ResolvedPython

/**
 * A build backend, and the command that builds with it — which is not
 * `python -m build` for every one of them (`uv build`, `poetry build`, `pdm build`).
 *
 * A backend this does not know comes back as `null` from [BackendDetector.detect].
 */
interface BuildBackend {
    /** How it appears on screen. */
    val label: String

    /** The modules that identify it in `build-backend` (see [BackendDetector]). */
    val modules: List<String>

    /** What it depends on to build, and the line saying what that is. */
    val needs: Map<String, String>
        get() = emptyMap()

    /**
     * Backends that do not override this share the fallback. With run [python3] and a non-uv
     * manager it gives python3 -m build.
     */
    fun buildCommand(python: ResolvedPython): List<String> = BuildBackend.fallbackCommand(python)

    /**
     * The fallback looks only at the manager's id, never at which backend is in use.
     */
    companion object {
        /** `uv build` when uv manages the project, else the `build` module through the run command. */
        fun fallbackCommand(python: ResolvedPython): List<String> =
            if (python.manager.id == "uv") listOf("uv", "build") else python.run + listOf("-m", "build")
    }
}
