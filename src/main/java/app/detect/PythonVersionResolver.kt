package app.detect

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.version.Version

/**
 * Picks the fix for a Python project. A `uv` manager goes to the uv strategy;
 * otherwise the file that decided the version picks its strategy, then uv is
 * tried when it is available, and the local toolchain comes last.
 */
internal object PythonVersionResolver {
    private val mise = MiseStrategy()
    private val asdf = AsdfTool()
    private val pyenv = PyenvStrategy()

    /** @param decided what the marker decided, or null when it decided nothing */
    suspend fun resolveForProject(project: ProjectContext, tool: PythonTool, decided: Decided<VersionSpec>?): FixResponse? {
        // The parsed value wins; otherwise the text is parsed. This stays null when nothing was
        // decided, and a null here is passed on to every strategy.
        val required = decided?.value?.let { it.version ?: Version.parse(it.text) }
        // Only major.minor is handed to the strategies.
        val minor = required?.let { Version(it.parts.take(2)).toString() }
        val search = InstallSearch(
            project.project.dir, project.paths, project.host,
            project.findInstalls("python"), "Python", project.loadShellEnv(),
        )
        val uv = UvStrategy()
        // A uv-managed project goes straight to uv, before the deciding file is looked at, so a
        // `.python-version` never overrides it.
        if (tool.id == "uv") return uv.fix(search, "python", minor)

        // Only the file name is compared, so the marker counts the same in any directory.
        decided?.evidence?.file?.substringAfterLast('/')?.let { file ->
            val owner = when (file) {
                ".python-version" -> pyenv.takeIf { it.isAvailable(search) }
                "mise.toml", ".mise.toml" -> mise
                ".tool-versions" ->
                    if (asdf.isAvailable(search)) asdf
                    else if (mise.isAvailable(search)) mise
                    else null
                else -> null
            }
            // With no matching file or no owner, the code falls through to uv and then the
            // toolchain.
            if (owner != null) return owner.fix(search, "python", minor)
        }
        if (uv.isAvailable(search)) return uv.fix(search, "python", minor)
        // Unlike the strategies, the toolchain gets the full required version, not just
        // major.minor.
        return ToolchainResolver().resolve(project, "python", "Python", required)
    }
}
