/*
 * Checks whether one project file can be executed. An absent file gives no response, and an
 * executable file gives a ready response. Otherwise it gives a blocking missing response whose fix
 * runs chmod +x in the file's parent directory. Its dependencies are exactly the requires set
 * passed in.
 */
package app.detect

import com.altatix.client.response.CheckResponse

class ExecutableCheck(override val key: String, private val path: String, private val requires: Set<String>) : Checker {
    override val dependsOn: Set<String> get() = requires

    override suspend fun check(context: ProjectContext): CheckResponse? {
        if (!context.paths.exists(path)) return null
        // For bin/tool the name is tool; a path with no slash is used whole.
        val name = path.substringAfterLast('/')
        return if (context.paths.isExecutable(path)) {
            CheckResponse(key, "$name runs", "ready", "blocks", "$name can run.", path)
        } else {
            CheckResponse(
                key,
                "$name runs",
                "missing",
                "blocks",
                "$name is not executable (it lost its executable bit when copied), so every build stops with " +
                    "\"permission denied\".",
                path,
                fix = ShellFix.fixForCommand("Make $name runnable", PathUtils.parentDir(path), "chmod", "+x", name),
            )
        }
    }
}
