package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonSync
import tools.jackson.databind.JsonNode

/** Hatch: hatch.toml, or a [tool.hatch.envs] table in a pyproject.toml. */
internal class HatchManager : PythonTool {
    override val id = "hatch"
    override val label = "Hatch"

    override fun detect(project: PythonProject): Decided<String>? {
        project.findFile("hatch.toml")?.let { path ->
            return Decided(id, Evidence(path, null, "hatch.toml is Hatch's"))
        }
        // A missing [tool.hatch] table or an `envs` key that is not a table leaves `configured`
        // false.
        val configured = project.getToolSection("hatch")?.path("envs").let { it != null && it.isObject }
        if (configured)
            return Decided(
                id,
                Evidence(PathUtils.join(project.subdir, "pyproject.toml"), null, "pyproject.toml configures Hatch's environments ([tool.hatch.envs])")
            )
        return null
    }

    /**
     * Hatch environments, in order:
     *  1. an explicit `path` on the default environment in Hatch's configuration;
     *  2. the environments Hatch keeps for this project under its data folder (`HATCH_DATA_DIR`,
     *     else a per-platform default), the one named after the project first;
     *  3. a `.venv` in the project.
     */
    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> {
        val machine = project.machine
        val fromConfig = findEnvsNode(project)?.path("path")
            ?.takeIf { it.isString }?.asString()
            ?.let { machine.place(it, project.projectDir) }
            ?.let { EnvironmentCandidate(it, "the default environment's path in Hatch's configuration") }
        // The project name falls back to the project folder's name when pyproject.toml has no
        // string `project.name`.
        val name = project.pyproject?.path("project")?.path("name")
            ?.takeIf { it.isString }?.asString()
            ?: project.projectDir.fileName.toString()
        // A relative HATCH_DATA_DIR is placed against the project folder.
        val dataDir = machine.variable("HATCH_DATA_DIR")
            ?.let { machine.place(it, project.projectDir) }
            ?: machine.home.resolve(if (machine.mac) "Library/Application Support/hatch" else ".local/share/hatch")
        // This looks two folder levels below env/virtual/<name> and offers each folder found there
        // as an environment.
        val data = machine.folders(dataDir.resolve("env/virtual").resolve(name))
            .flatMap { machine.folders(it) }
            .map {
                EnvironmentCandidate(it, "Hatch's environment ${it.fileName} for $name, in its data folder")
            }
            .sortedWith(compareBy { if (it.path.fileName.toString() == name) 0 else 1 })
        val env = EnvironmentCandidate(project.projectDir.resolve(".venv"), "a .venv in the project")
        // The order is config path, then data folder, then `.venv`, and the first entry is tried
        // first.
        return listOfNotNull(fromConfig) + data + env
    }

    override val installCommand = listOf("pipx", "install", "hatch")
    override fun getRunCommand(project: PythonProject) = listOf("hatch", "run")
    override fun getSync(project: PythonProject) = PythonSync(listOf("hatch", "env", "create"))

    /** The default environment's Python from Hatch's configuration, as a version pin. */
    override fun findPythonSpecs(project: PythonProject): List<Decided<VersionSpec>> {
        val version = findEnvsNode(project)?.path("python")
            ?.takeIf { it.isString }?.asString()
            ?: return emptyList()
        val source = project.findFile("hatch.toml") ?: PathUtils.join(project.subdir, "pyproject.toml")
        return listOf(
            Decided(
                SpecParser.parse("==${version.removeSuffix(".*")}.*"),
                Evidence(
                    source,
                    null,
                    "the default environment's python in Hatch's configuration"
                )
            )
        )
    }

    /**
     * The default environment's table: from hatch.toml's `envs` if there is one,
     * else from `[tool.hatch.envs]`.
     */
    private fun findEnvsNode(project: PythonProject): JsonNode? {
        val fromFile = project.findFile("hatch.toml")
            ?.let(project::readToml)?.path("envs")?.takeIf { it.isObject }
        // Falls back to [tool.hatch.envs] in pyproject.toml.
        val envs = fromFile
            ?: project.getToolSection("hatch")?.path("envs")?.takeIf { it.isObject }
            ?: return null
        // Only the default environment is read, and a missing or non-table `default` gives null.
        return envs.path("default")?.takeIf { it.isObject }
    }
}
