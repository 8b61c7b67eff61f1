package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonDependencyGroup
import com.altatix.projectmodel.python.manager.PythonSync

/** Detects uv projects and spells uv's commands. */
class UvTool : PythonTool {
    override val id = "uv"
    override val label = "uv"

    override val installCommand = listOf("brew", "install", "uv")

    override fun detect(project: PythonProject): Decided<String>? {
        // uv workspaces have one lockfile at the top; a
        // member defers upward to its nearest-ancestor uv.lock. The
        // evidence says which relationship the lock states.
        val lock = project.findAncestorFile("uv.lock")
        // The lockfile wins over [tool.uv], so a workspace member with no uv section of its own is
        // still detected.
        if (lock != null) {
            // True only when the lock sits in the project's own folder; a lock found in a folder
            // above marks the project as a workspace member.
            val activeLock = PathUtils.parentDir(lock) == project.subdir
            val detail = if (activeLock) "uv.lock is uv's" else "uv.lock above it: a uv workspace's member"
            return Decided(id, Evidence(lock, null, detail))
        }
        if (project.getToolSection("uv") != null) {
            return Decided(
                id,
                Evidence(
                    PathUtils.join(project.subdir, "pyproject.toml"),
                    null,
                    "pyproject.toml configures uv ([tool.uv])",
                ),
            )
        }
        return null
    }

    /**
     * uv keeps one environment for the whole workspace: `UV_PROJECT_ENVIRONMENT` when set,
     * else the `.venv` at the workspace's top.
     */
    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> {
        // A set UV_PROJECT_ENVIRONMENT overrides the workspace `.venv` entirely: when it cannot be
        // placed, the result is empty with no fallback.
        project.machine.variable("UV_PROJECT_ENVIRONMENT")?.let { raw ->
            val disk = project.machine.place(raw, project.projectDir) ?: return emptyList()
            return listOf(EnvironmentCandidate(disk, "UV_PROJECT_ENVIRONMENT"))
        }
        val lock = project.findAncestorFile("uv.lock")
        // Without a lock, or when the lock's folder has no parent path, the project's own folder
        // is the workspace.
        val workspace = if (lock != null) PathUtils.parentDir(lock) ?: project.subdir else project.subdir
        // The workspace's `.venv` only, with a basis naming where it sits.
        val basis = when {
            workspace == project.subdir -> "uv's .venv"
            else -> "uv's .venv at the workspace's top (${workspace.ifEmpty { "the open folder" }})"
        }
        return listOf(EnvironmentCandidate(project.resolvePath(PathUtils.join(workspace, ".venv")), basis))
    }

    override fun getRunCommand(project: PythonProject) = listOf(id, "run")

    override fun getSync(project: PythonProject) = PythonSync(listOf(id, "sync"))

    /**
     * Same flag that groupFlags emits for the group named `dev`.
     */
    override fun getAddDevCommand(project: PythonProject, name: String): List<String> =
        listOf(id, "add", "--dev", name)

    override fun getAddCommand(
        project: PythonProject,
        name: String,
        group: String?,
    ): List<String> = listOf(id, "add") + groupFlags(group) + name

    override fun getRemoveCommand(
        project: PythonProject,
        name: String,
        group: String?,
    ): List<String> = listOf(id, "remove") + groupFlags(group) + name

    /** uv's spelling of the dependency group: `dev` rides the `--dev` shorthand,
     *  named groups its `--group`, extras their `--optional`. */
    private fun groupFlags(group: String?): List<String> =
        when (val scope = PythonDependencyGroup.parse(group)) {
            // No group means a plain dependency, so no flag is added.
            null -> emptyList()
            is PythonDependencyGroup.Extra -> listOf("--optional", scope.name)
            is PythonDependencyGroup.Named ->
                if (scope.name == "dev") listOf("--dev") else listOf("--group", scope.name)
        }

}
