/*
 * Detects Poetry from its lock file or a [tool.poetry] table, lists the folders where its
 * environments may live, and builds poetry command lines for running, syncing, adding and removing
 * dependencies. Evidence for pyproject.toml is always the file under project.subdir, with no line.
 * The group argument of the add and remove commands goes through PythonDependencyGroup.parse, and
 * each command picks its flags from the parsed kind.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonDependencyGroup
import com.altatix.projectmodel.python.manager.PythonSync

/** Poetry: poetry.lock, or a [tool.poetry] table in a pyproject.toml. */
internal class PoetryTool : PythonTool {
    override val id = "poetry"
    override val label = "Poetry"

    override fun detect(project: PythonProject): Decided<String>? {
        // The lock is checked first, so it is the evidence even when pyproject.toml also has a
        // [tool.poetry] table.
        project.findFile("poetry.lock")?.let { lock ->
            return Decided(id, Evidence(lock, null, "poetry.lock is Poetry's"))
        }
        if (project.getToolSection("poetry") != null) {
            return Decided(
                id,
                Evidence(PathUtils.join(project.subdir, "pyproject.toml"), null, "pyproject.toml configures Poetry ([tool.poetry])"),
            )
        }
        return null
    }

    /**
     * Poetry's environments, in order: a `.venv` in the project (Poetry's in-project setting), then
     * the environments it keeps for this project in its virtualenvs folder (`POETRY_VIRTUALENVS_PATH`,
     * else its per-platform cache), named after the project with a hash and the Python version.
     */
    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> {
        val machine = project.machine
        // The name is lowercased to match folder names: a [tool.poetry] name of My-App keeps only
        // folders starting with my-app-. The [project] name and then the directory's name are the
        // fallbacks, in that order.
        val name = (project.getToolSection("poetry")?.path("name")?.takeIf { it.isString }?.asString()
            ?: project.pyproject?.path("project")?.path("name")?.takeIf { it.isString }?.asString()
            ?: project.projectDir.fileName.toString()).lowercase()
        // A set POETRY_VIRTUALENVS_PATH replaces the default folder; without it, macOS uses
        // Library/Caches under the home folder and every other platform uses .cache.
        val virtualenvs = machine.variable("POETRY_VIRTUALENVS_PATH")
            ?.let { machine.place(it, project.projectDir) }
            ?: machine.home.resolve(if (machine.mac) "Library/Caches/pypoetry/virtualenvs" else ".cache/pypoetry/virtualenvs")
        val cached = machine.folders(virtualenvs)
            .filter { it.fileName.toString().startsWith("$name-") }
            .map { EnvironmentCandidate(it, "Poetry's environment ${it.fileName} for $name, in its virtualenvs folder") }
        // The in-project .venv is listed first whether or not it exists here.
        return listOf(EnvironmentCandidate(project.projectDir.resolve(".venv"), "Poetry's in-project .venv")) + cached
    }

    override val installCommand = listOf("pipx", "install", "poetry")
    override fun getRunCommand(project: PythonProject) = listOf("poetry", "run")
    override fun getSync(project: PythonProject) = PythonSync(listOf("poetry", "install"))
    override fun getAddDevCommand(project: PythonProject, name: String) =
        listOf("poetry", "add", "--group", "dev", name)

    /**
     * With requests as the name: no group gives poetry add requests, an Extra named socks gives
     * poetry add --optional=socks requests, and a Named group docs gives poetry add --group docs
     * requests.
     */
    override fun getAddCommand(project: PythonProject, name: String, group: String?): List<String> =
        listOf("poetry", "add") + when (val parsed = PythonDependencyGroup.parse(group)) {
            null -> emptyList()
            is PythonDependencyGroup.Extra -> listOf("--optional=${parsed.name}")
            is PythonDependencyGroup.Named -> listOf("--group", parsed.name)
        } + name

    // Poetry removes an extra's dependency from the main dependencies, so only groups get a flag.
    override fun getRemoveCommand(project: PythonProject, name: String, group: String?): List<String> =
        listOf("poetry", "remove") +
            ((PythonDependencyGroup.parse(group) as? PythonDependencyGroup.Named)?.let { listOf("--group", it.name) }
                ?: emptyList()) + name

    /** `python` among [tool.poetry.dependencies], in Poetry's `^` and `~` syntax. */
    override fun findPythonSpecs(project: PythonProject): List<Decided<VersionSpec>> {
        // Only a plain string counts; a table value for python gives an empty list.
        val raw = project.getToolSection("poetry")?.path("dependencies")?.path("python")
            ?.takeIf { it.isString }?.asString()
            ?: return emptyList()
        // The raw text goes to SpecParser unchanged, caret and tilde included.
        return listOf(
            Decided(
                SpecParser.parse(raw),
                Evidence(PathUtils.join(project.subdir, "pyproject.toml"), null, "python = \"$raw\" among Poetry's dependencies"),
            )
        )
    }
}
