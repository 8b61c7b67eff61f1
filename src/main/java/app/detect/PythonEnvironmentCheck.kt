/*
 * check first builds the optional sync fix, then locates the environment directory and returns one
 * of three responses: missing, mismatched or ready. The directory is resolvedPython.environment,
 * or else two levels above the interpreter, so .venv/bin/python gives .venv. Staleness compares
 * the lock file's modification time, resolved against the project root, with the newest of
 * pyvenv.cfg and the site-packages directories. If the lock time or every environment time is
 * unreadable, no comparison is made and the environment counts as ready.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.python.ResolvedPython
import java.nio.file.Files
import java.nio.file.Path

/**
 * Checks that the project's Python environment is made, and that it was installed after its lock file last
 * changed. When it is missing or stale, the fix is the manager's sync command.
 */
internal class PythonEnvironmentCheck(
    private val resolvedPython: ResolvedPython,
    private val projectDir: String,
    private val lockFile: String?,
    override val dependsOn: Set<String> = setOf("manager", "python"),
) : Checker {
    override val key = "environment"

    override suspend fun check(context: ProjectContext): CheckResponse {
        val sync = resolvedPython.sync
        // A script is run through the shell; otherwise the words are passed as one command's
        // arguments. With no sync, there is no fix to offer.
        val fix = sync?.let {
            val name = "Make the environment"
            if (it.script != null) ShellFix.fixForShell(name, projectDir, it.script)
            else ShellFix.fixForCommand(name, projectDir, *it.words.toTypedArray())
        }
        val shown = resolvedPython.environment ?: resolvedPython.python?.parent?.parent
        if (!resolvedPython.found || shown == null) {
            return CheckResponse(
                key,
                "Environment",
                "missing",
                "blocks",
                "Its environment is not made (${resolvedPython.why}), so its packages are not installed: every import " +
                    "reads as missing, and nothing of it runs.",
                fix = fix,
            )
        }
        val lockChangedAt = lockFile?.let { lastModified(context.paths.root().resolve(it)) }
        val madeAt = listOfNotNull(lastModified(shown.resolve("pyvenv.cfg")), latestModified(shown)).maxOrNull()
        // Only a strictly later lock change counts, so equal times still read as ready.
        if (lockChangedAt != null && madeAt != null && lockChangedAt > madeAt) {
            return CheckResponse(
                key,
                "Environment",
                "mismatched",
                "weakens",
                "$lockFile changed after the environment was last installed: what is installed may not be what it " +
                    "locks.",
                file = lockFile,
                fix = fix?.copy(key = "Sync the environment"),
            )
        }
        // Without a version, the replace removes the double space left by the empty interpolation,
        // giving "Python in .venv".
        return CheckResponse(
            key,
            "Environment",
            "ready",
            "blocks",
            "Python ${resolvedPython.version ?: ""} in ${displayPath(shown, context)}: ${resolvedPython.why}."
                .replace("Python  in", "Python in"),
        )
    }

    private fun displayPath(environment: Path, context: ProjectContext): String {
        val root = context.paths.root()
        return when {
            // A directory equal to the root shows as ".", and one at home/x/.venv shows as
            // ~/x/.venv.
            environment.startsWith(root) -> root.relativize(environment).toString().ifEmpty { "." }
            environment.startsWith(context.host.home) -> "~/${context.host.home.relativize(environment)}"
            else -> environment.toString()
        }
    }

    private fun latestModified(environment: Path): Long? = PythonEnvironmentScanner.sitePackagesDirs(environment)
        .mapNotNull(::lastModified)
        .maxOrNull()

    /**
     * Any failure to read the time, such as a missing file, becomes null.
     */
    private fun lastModified(path: Path): Long? = runCatching { Files.getLastModifiedTime(path).toMillis() }.getOrNull()
}
