/*
 * Runs an executable with the given arguments, parses its combined stdout and stderr as a Version,
 * and caches the result. The cache key is the resolved path plus modification time, so replacing
 * the file makes it be probed again. Failed probes cache null until clearCache is called or the
 * file changes.
 */
package app.detect

import com.altatix.process.ProcessSpec
import com.altatix.projectmodel.version.Version
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class VersionProbe(private val runner: ProcessRunner) : VersionDetector {
    private val versionCache = ConcurrentHashMap<String, CachedVersion>()

    override suspend fun detectVersion(path: Path, args: List<String>): Version? {
        // For example "/opt/jdk/bin/java@12345"; if the path cannot be resolved, null is returned
        // without running or caching anything.
        val key = runCatching {
            "${path.toRealPath()}@${Files.getLastModifiedTime(path).toMillis()}"
        }.getOrNull() ?: return null

        versionCache[key]?.let { return it.version }

        val version = try {
            val command = listOf(path.toString()) + args
            val spec = ProcessSpec(
                command = command,
                mergeStderr = true
            )
            val result = runner.execute(spec, timeout)
            // The JVM prints "Picked up JAVA_TOOL_OPTIONS: -Xmx512m" before its version.
            Version.parse(result.output.lineSequence().filterNot { it.startsWith("Picked up ") }.joinToString("\n"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        // Concurrent misses on one key may each run the process; the last write stays.
        versionCache[key] = CachedVersion(version)
        return version
    }

    val cacheSize: Int get() = versionCache.size

    fun clearCache() = versionCache.clear()

    /**
     * Wrapper lets a null version be stored, since ConcurrentHashMap rejects null values.
     */
    private class CachedVersion(val version: Version?)

    private companion object {
        private val timeout: Duration = 5.toDuration(DurationUnit.SECONDS)
    }
}
