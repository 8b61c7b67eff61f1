package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonDependencyGroup
import com.altatix.projectmodel.python.manager.PythonSync

/** Pipenv: a Pipfile.lock, else a Pipfile. */
internal class PipenvManager : PythonTool {
    override val id = "pipenv"
    override val label = "Pipenv"

    override fun detect(project: PythonProject): Decided<String>? {
        // The lock wins as evidence when both files exist.
        val file = project.findFile("Pipfile.lock") ?: project.findFile("Pipfile") ?: return null
        return Decided(id, Evidence(file, null, "${file.substringAfterLast('/')} is Pipenv's"))
    }

    /**
     * A `.venv` in the project (`PIPENV_VENV_IN_PROJECT`), then the environments Pipenv keeps for
     * this folder under `WORKON_HOME`, else `~/.local/share/virtualenvs`, named after the folder
     * with a hash.
     */
    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> {
        val machine = project.machine
        val folder = project.projectDir.fileName.toString()
        val home = machine.variable("WORKON_HOME")?.let { machine.place(it, project.projectDir) }
            ?: machine.home.resolve(".local/share/virtualenvs")
        val named = machine.folders(home)
            .filter { it.fileName.toString().startsWith("$folder-") }
            .map { EnvironmentCandidate(it, "Pipenv's environment ${it.fileName} for $folder") }
        return listOf(EnvironmentCandidate(project.projectDir.resolve(".venv"), "Pipenv's in-project .venv")) + named
    }

    override val installCommand = listOf("pipx", "install", "pipenv")
    override fun getRunCommand(project: PythonProject) = listOf("pipenv", "run")
    override fun getSync(project: PythonProject) = PythonSync(listOf("pipenv", "install", "--dev"))
    override fun getAddDevCommand(project: PythonProject, name: String) = listOf("pipenv", "install", "--dev", name)

    override fun getAddCommand(project: PythonProject, name: String, group: String?): List<String>? =
        categoryArgs(group)?.let { listOf("pipenv", "install") + it + name }

    override fun getRemoveCommand(project: PythonProject, name: String, group: String?): List<String>? =
        categoryArgs(group)?.let { listOf("pipenv", "uninstall") + it + name }

    // Pipfile sections are categories: `dev` is [dev-packages]; extras have no Pipfile form, so null.
    private fun categoryArgs(group: String?): List<String>? =
        when (val parsed = PythonDependencyGroup.parse(group)) {
            null -> emptyList()
            is PythonDependencyGroup.Extra -> null
            is PythonDependencyGroup.Named ->
                if (parsed.name == "dev") listOf("--dev") else listOf("--categories", parsed.name)
        }

    /** `python_version` under the Pipfile's [requires], as a pin on that minor. */
    override fun findPythonSpecs(project: PythonProject): List<Decided<VersionSpec>> {
        val file = project.findFile("Pipfile") ?: return emptyList()
        val version = project.readToml(file)?.path("requires")?.path("python_version")
            ?.takeIf { it.isString }?.asString()
            ?: return emptyList()
        return listOf(
            Decided(
                SpecParser.parse("==${version.removeSuffix(".*")}.*"),
                Evidence(file, null, "python_version = \"$version\" in the Pipfile's [requires]"),
            )
        )
    }
}
