/*
 * Runs the user's login shell once, captures the environment it prints between two marker lines,
 * and caches the parsed map. loadEnvOrDefault uses a volatile field plus a Mutex-guarded re-check,
 * so concurrent callers share one shell run until release clears the cache. loadEnv narrows that
 * map to EnvSource.toolHomeVars with non-blank values. A missing shell or a failed run yields an
 * empty map, which is cached like any other result.
 */
package app.detect

import com.altatix.process.ProcessSpec
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Source of the user login-shell environment.
 */
internal class ShellEnvLoader(
    private val runner: ProcessRunner,
    private val shell: String? = System.getenv("SHELL"),
) : EnvSource {
    private val lock = Mutex()
    @Volatile
    private var cachedEnv: Map<String, String>? = null

    override suspend fun loadEnv(): Map<String, String> {
        return loadEnvOrDefault()
            .filterKeys { it in EnvSource.toolHomeVars }
            .filterValues { it.isNotBlank() }
    }

    override suspend fun loadEnvOrDefault(): Map<String, String> {
        // Fast path that skips the lock; the volatile read sees a map stored by another coroutine.
        cachedEnv?.let { return it }
        lock.withLock {
            // Checked again under the lock so coroutines that waited while another ran the shell
            // reuse its result instead of spawning it again.
            cachedEnv?.let { return it }
            return readShellEnv().also { cachedEnv = it }
        }
    }

    override fun release() {
        cachedEnv = null
    }

    private suspend fun readShellEnv(): Map<String, String> {
        // With SHELL unset or blank, nothing runs and an empty map is returned and cached.
        val activeShell = shell?.takeIf { it.isNotBlank() } ?: return emptyMap()

        return try {
            // The leading newline puts the first marker on its own line after any startup-file
            // output, and env -0 ends each entry with NUL so values containing newlines stay
            // intact.
            val spec = ProcessSpec(
                command = listOf(
                    activeShell,
                    "-ilc",
                    "printf '\\n$MARKER\\n'; env -0; printf '$MARKER\\n'"
                )
            )
            val result = runner.execute(spec, timeout)
            parseEnv(result.output)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyMap()
        }
    }

    companion object {
        private const val MARKER = "__WTFCODE_ENV__"
        private val timeout: Duration = 5.toDuration(DurationUnit.SECONDS)

        /** Extracts the NUL-separated KEY=VALUE pairs printed between the two markers. */
        fun parseEnv(text: String): Map<String, String> {
            val start = text.indexOf(MARKER)
            if (start < 0) return emptyMap()
            val end = text.indexOf(MARKER, start + MARKER.length)
            if (end < 0) return emptyMap()

            // env -0 ends the last entry with NUL directly before the closing marker, so the split
            // leaves a trailing empty string.
            val body = text.substring(start + MARKER.length, end).removePrefix("\n")
            return body.split('\u0000')
                .mapNotNull { entry ->
                    val index = entry.indexOf('=')
                    when {
                        // Drops entries with no '=' (index -1, such as that trailing empty string)
                        // or an empty key (index 0); "A=b=c" becomes A to "b=c".
                        index <= 0 -> null
                        else -> entry.substring(0, index) to entry.substring(index + 1)
                    }
                }
                .filterNot { (k, _) -> k in EnvSource.shellVars }
                .toMap()
        }
    }
}
