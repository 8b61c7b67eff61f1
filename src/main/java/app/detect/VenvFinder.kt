package app.detect

import com.altatix.projectmodel.python.manager.EnvironmentCandidate

/** The plain virtual environments a project keeps in its own folder. */
object VenvFinder {
    /** The project's `.venv`, then its `venv`: the folders `python3 -m venv` is usually given. */
    fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> =
        listOf(".venv", "venv").map { EnvironmentCandidate(project.projectDir.resolve(it), "a $it in the project") }
}
