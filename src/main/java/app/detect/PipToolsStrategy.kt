/*
 * Marks a Python project as pip-tools when requirements.in is present, and builds a shell script
 * that prepares a local .venv from it. Detection and sync both read files through
 * PythonProject.findFile, and environments come from VenvFinder, shared with the plain pip
 * strategy.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonSync

/**
 * `pip-tools`: `pip-compile` turns `requirements.in` into `requirements.txt`, and `pip-sync`
 * installs it. Detection leans on `requirements.in`.
 */
internal class PipToolsStrategy : PythonTool {
    override val id = "pip-tools"
    override val label = "pip-tools"
    override val program = "pip-sync"

    override val installCommand = listOf("pipx", "install", "pip-tools")

    override fun detect(project: PythonProject): Decided<String>? {
        // Without requirements.in this strategy makes no decision, and the path it finds becomes
        // the evidence.
        val proof = project.findFile("requirements.in") ?: return null
        return Decided(id, Evidence(proof, null, "requirements.in is pip-compile's"))
    }

    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> =
        VenvFinder.findEnvironments(project)

    // pip-tools names no run command.
    override fun getRunCommand(project: PythonProject): List<String> = emptyList()

    /**
     * Always returns a script, unlike detect. pip-tools is installed into .venv itself, so the
     * script runs .venv/bin/pip-compile and .venv/bin/pip-sync rather than a copy installed
     * through installCommand.
     */
    override fun getSync(project: PythonProject): PythonSync {
        // requirements.txt is compiled only when it does not exist yet.
        val compile = if (project.findFile("requirements.txt") != null) "" else
            ".venv/bin/pip-compile requirements.in\n"
        return PythonSync(
            script = "python3 -m venv .venv\n" +
                ".venv/bin/python -m pip install pip-tools\n" +
                compile +
                ".venv/bin/pip-sync requirements.txt",
        )
    }
}
