/*
 * Runs an external tool with arguments and memoizes its output in a SuspendCache keyed by the
 * tool's resolved path, modification time and arguments; run builds the key and delegates loading
 * to runProcess, which returns null on any failure.
 */
package app.detect

import com.altatix.cache.MemoryPolicy
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

class CachedToolRunner(
    private val runner: ProcessRunner,
    scope: CoroutineScope,
) : CommandRunner {
    val cache = SuspendCache<String, ToolOutput>(
        scope = scope,
        policy = MemoryPolicy(64L, java.time.Duration.ofDays(1)),
    )

    override suspend fun run(path: Path, args: List<String>): String? {
        // A changed modification time on the binary yields a new key, and a path that cannot be
        // resolved returns null without running anything.
        val key = runCatching { "${path.toRealPath()}@${Files.getLastModifiedTime(path).toMillis()} ${args.joinToString(" ")}" }.getOrNull() ?: return null
        return cache.getOrLoad(key = key) { ToolOutput(output = runProcess(path, args)) }.output
    }

    private suspend fun runProcess(path: Path, args: List<String>): String? =
        try {
            runner.execute(
                ProcessSpec(
                    command = listOf(path.toString()) + args,
                    mergeStderr = true,
                ),
                timeout = timeout,
                input = "",
            ).output
        } catch (e: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine is not reported as a null
            // result.
            if (e is CancellationException) throw e
            null
        }

    class ToolOutput(val output: String?)

    private companion object {
        val timeout = 5.seconds
    }
}
