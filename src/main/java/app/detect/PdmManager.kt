package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonDependencyGroup
import com.altatix.projectmodel.python.manager.PythonSync
import java.nio.file.Path

/**
 * PDM. pdm.lock marks a PDM project; otherwise a [tool.pdm] table in a pyproject.toml
 * with keys other than build and version.
 */
internal class PdmManager : PythonTool {
    override val id = "pdm"
    override val label = "PDM"

    override fun detect(project: PythonProject): Decided<String>? {
        project.findFile("pdm.lock")?.let { lock ->
            return Decided(id, Evidence(lock, null, "pdm.lock is PDM's"))
        }
        // Any key besides build or version marks PDM, while an empty or absent [tool.pdm] does
        // not.
        val configured =
            project.getToolSection("pdm")?.propertyNames()?.any { it !in pdmSectionKeys } ?: false
        if (configured)
            return Decided(
                id,
                Evidence(
                    PathUtils.join(project.subdir, "pyproject.toml"),
                    null,
                    "pyproject.toml configures PDM ([tool.pdm])"
                )
            )
        return null
    }

    /**
     * `.pdm-python` names the interpreter PDM uses; its environment is the folder above a
     * bin or Scripts folder. Otherwise PDM's `.venv` in the project.
     */
    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> {
        // A blank .pdm-python is ignored.
        val fromPin = project.settings.read(PathUtils.join(project.subdir, ".pdm-python"))?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { project.machine.place(it, project.projectDir) }
            ?.let(::stripBinDir)
            ?.let { EnvironmentCandidate(it, ".pdm-python names it") }
        val env = EnvironmentCandidate(project.projectDir.resolve(".venv"), "PDM's .venv")
        // The project `.venv` is dropped when the pin already resolves to it, so it is not listed
        // twice.
        return listOfNotNull(fromPin) + listOf(env).filter { it.path != fromPin?.path }
    }

    override val installCommand = listOf("pipx", "install", "pdm")
    override fun getRunCommand(project: PythonProject) = listOf("pdm", "run")
    override fun getSync(project: PythonProject) = PythonSync(listOf("pdm", "install"))
    override fun getAddDevCommand(project: PythonProject, dependency: String) =
        listOf("pdm", "add", "--dev", dependency)

    override fun getAddCommand(project: PythonProject, dependency: String, group: String?): List<String> =
        listOf("pdm", "add") + dependencyGroupArgs(group) + dependency

    override fun getRemoveCommand(project: PythonProject, dependency: String, group: String?): List<String> =
        listOf("pdm", "remove") + dependencyGroupArgs(group) + dependency

    // PDM takes an optional dependency group through option
    private fun dependencyGroupArgs(group: String?): List<String> =
        when (val parsed = PythonDependencyGroup.parse(group)) {
            // With no group, the dependency goes to the default dependencies.
            null -> emptyList()
            is PythonDependencyGroup.Extra -> listOf("-G", parsed.name)    // --group [extra]
            is PythonDependencyGroup.Named -> listOf("-dG", parsed.name)   // --dev --group [group]
        }

    /**
     * For example, /p/.venv/bin/python gives /p/.venv, and /opt/py/python gives /opt/py.
     */
    private fun stripBinDir(path: Path): Path? {
        // A path with no parent gives null, so `fromPin` becomes null and only `.venv` is offered.
        val parent = path.parent ?: return null
        val dir = parent.fileName?.toString()
        return if (dir != null && dir in venvBinDirs) parent.parent else parent
    }

    private companion object {
        val venvBinDirs = setOf("bin", "Scripts")
        // [tool.pdm] keys that alone don't mark a PDM project.
        val pdmSectionKeys = setOf("build", "version")
    }
}
