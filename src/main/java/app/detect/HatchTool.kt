package app.detect

import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

/**
 * Hatch's named scripts: `[tool.hatch.envs]` in pyproject.toml plus `[envs]` in a
 * `hatch.toml` in the project's folder, each run as `hatch run <key>`.
 */
class HatchTool : ScriptProvider {
    override val id = "hatch"
    private val label = "hatch"

    override fun resolveScripts(project: PythonProject, names: Set<String>): List<PythonScript> {
        // The pyproject path is recorded as the source of its scripts even when it has no hatch
        // section.
        val pyprojectPath = PathUtils.join(project.subdir, "pyproject.toml")
        // Both files' envs tables are collected and concatenated, pyproject's first; only a
        // hatch.toml in the project's own folder is read.
        val siblingConfig = project.findFile("hatch.toml")
        val hatchEnvTable = project.getToolSection("hatch")?.path("envs")
        val pyTable = collectScripts(project, pyprojectPath, hatchEnvTable, listOf("tool", "hatch", "envs"))

        val siblingEnvTable = siblingConfig?.let { project.readToml(it)?.path("envs") }
        // The sibling file's scripts are collected only when hatch.toml exists in the project's
        // own folder.
        val siblingTable = if (siblingConfig != null)
            collectScripts(project, siblingConfig, siblingEnvTable, listOf("envs"))
        else
            emptyList()

        return pyTable + siblingTable
    }

    /**
     * The named scripts under one settings file's envs table — `[tool.hatch.envs.<e>.scripts]`
     * in the pyproject, flat `[envs.<e>.scripts]` in the sibling — env `default` bare, every
     * other env `<e>:<name>`. A list of commands is joined with `; `; the run argv is
     * `run <key>`.
     */
    private fun collectScripts(
        project: PythonProject,
        path: String,
        envs: JsonNode?,
        headerPrefix: List<String>,
    ): List<PythonScript> {
        // Jackson's path() yields a missing node rather than null, so the isObject check is what
        // rejects absent or non-table envs.
        if (envs == null || !envs.isObject) return emptyList()

        val toml = project.settings.read(path)
        // A file that cannot be read gives no lines, and the lookup below then has nothing to
        // search.
        val lines = toml?.lines().orEmpty()

        return envs.properties().flatMap { (env, envNode) ->
            val scripts = envNode.path("scripts").takeIf { it.isObject }?.properties().orEmpty()
            scripts.map { (name, cmds) ->
                val key = if (env == "default") name else "$env:$name"
                val detail = when {
                    // Non-string items are dropped; ["pytest", "coverage report"] becomes "pytest;
                    // coverage report", and a list with no strings gives null.
                    cmds.isArray -> cmds.values().mapNotNull { if (it.isString) it.asString() else null }.joinToString("; ").takeIf { it.isNotEmpty() }
                    cmds.isString -> cmds.asString()
                    else -> null
                }
                PythonScript(
                    name,
                    id,
                    path,
                    TomlLookup.resolveTomlLine(lines, headerPrefix + listOf(env, "scripts"), name),
                    label,
                    listOf("run", key),
                    false,
                    detail,
                    env.takeIf { it != "default" },
                )
            }
        }
    }
}
