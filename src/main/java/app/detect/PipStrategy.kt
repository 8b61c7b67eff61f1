package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonSync

/**
 * Plain `venv` + `pip`. It has no lockfile of its own, so it is detected from a
 * requirements file or from build metadata.
 */
internal class PipStrategy : PythonTool {
    override val id = "pip"
    override val label = "pip"
    override val program: String? = null

    /** Requirement files pip installs *from* (`pip install -r <file>`). */
    private val lockFiles = listOf("requirements.txt", "requirements-dev.txt", "requirements/base.txt")

    /** Everything that marks a project as pip territory: the lock files, plus build metadata. */
    private val projectFiles = lockFiles + listOf("setup.py", "setup.cfg", "pyproject.toml")

    override fun detect(project: PythonProject): Decided<String>? {
        // The order of projectFiles decides the proof: requirements files win over build metadata.
        // With both setup.py and requirements-dev.txt present, the proof is requirements-dev.txt.
        val proof = projectFiles.firstNotNullOfOrNull { project.findFile(it) } ?: return null
        return Decided(
            id,
            Evidence(proof, null, "no tool's lockfile or configuration: pip, from ${proof.substringAfterLast('/')}")
        )
    }

    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> =
        VenvFinder.findEnvironments(project)

    // pip names no run command.
    override fun getRunCommand(project: PythonProject): List<String> = emptyList()

    /**
     * Returns null when there is neither a requirements file nor build metadata. The first
     * requirements file gives e.g. "-r requirements/base.txt".
     */
    override fun getSync(project: PythonProject): PythonSync? {
        // Install from the first requirements file found, else the project itself in editable mode.
        val target = lockFiles.firstOrNull { project.findFile(it) != null }?.let { "-r $it" }
            ?: if (project.findFile("pyproject.toml") != null ||
                project.findFile("setup.py") != null ||
                project.findFile("setup.cfg") != null) "-e ." else return null
        // The venv is created first, so the second line runs that venv's pip and the install lands
        // in .venv.
        return PythonSync(
            script = "python3 -m venv .venv\n.venv/bin/python -m pip install $target",
        )
    }
}
