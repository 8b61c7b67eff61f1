/*
 * Holds the project and user inputs that detectors share, and turns raw path strings from settings
 * into absolute, normalized paths.
 */
package app.detect

import java.nio.file.Files
import java.nio.file.Path

class UsageContext(
    val buildTool: String,
    val projectDir: String,
    val files: FileView,
    private val workspaceRoot: Path,
    val userHome: Path,
    val environment: Map<String, String>,
) {
    val toolDirs: ToolDirs = ToolDirs(userHome, environment)

    fun listCandidates(): List<String> = files.ancestors(projectDir)

    /**
     * Returns null for missing or non-regular files, for files of 256 KiB or more, and on any read
     * error.
     */
    fun readSmallFile(path: Path): String? = runCatching {
        if (Files.isRegularFile(path) && Files.size(path) < 256 * 1024) Files.readString(path) else null
    }.getOrNull()

    /**
     * A path under userHome is shown with ~/, so with home /home/u the path /home/u/.sdkman shows
     * as ~/.sdkman.
     */
    fun displayPath(path: Path): String =
        if (path.startsWith(userHome)) "~/${userHome.relativize(path)}" else path.toString()

    /**
     * Substitutes the workspace and user-home placeholders, expands ~/, resolves relative paths
     * against workspaceRoot, and normalizes the result. For example, ./jdk with root /w becomes
     * /w/jdk.
     */
    fun resolveUserPath(path: String): String {
        val substituted = path.trim()
            .replace("\${workspaceFolder}", workspaceRoot.toString())
            .replace("\$USER_HOME\$", userHome.toString())
        val expanded = if (substituted.startsWith("~/")) userHome.resolve(substituted.drop(2)).toString() else substituted
        val trimmed = Path.of(expanded).let { if (it.isAbsolute) it else workspaceRoot.resolve(it) }.normalize()
        // Resolve symlinks where possible.
        return runCatching { trimmed.toRealPath() }.getOrDefault(trimmed).toString()
    }

    fun joinPath(base: String, child: String): String =
        PathUtils.join(base, child)
}
