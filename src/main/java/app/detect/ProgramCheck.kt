package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import java.nio.file.Files

/**
 * One executable that a concern needs: any of [binaryNames] as a regular, executable file in
 * one of [searchDirs] under the project root (searched first), else any of [binaryNames] as
 * found on the host.
 */
class ProgramCheck(
    override val key: String,
    private val category: String,
    private val binaryNames: List<String>,
    private val hint: String,
    private val fix: FixResponse?,
    private val severity: String = "blocks",
    /** Directories under the project root, probed first. */
    private val searchDirs: List<String> = emptyList(),
    /** Keys of checks that must run before this one ([RequirementSorter.sortByDependency]). */
    private val requires: Set<String> = emptySet()
) : Checker {

    override val dependsOn: Set<String> get() = requires

    override suspend fun check(project: ProjectContext): CheckResponse {
        // Directories form the outer loop, so a name in an earlier directory wins over an earlier
        // name in a later one. The lazy sequence stops at the first hit.
        val vendored = searchDirs.asSequence()
            .flatMap { dir -> binaryNames.asSequence().map { project.paths.root().resolve(dir).resolve(it) } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
        // The host is asked only when nothing vendored was found, trying names in order.
        val found = vendored ?: binaryNames.firstNotNullOfOrNull { project.host.resolvePath(it) }
        return if (found != null) {
            CheckResponse(
                key = key, label = category, state = "ready",
                impact = severity, message = "${found.fileName} at $found."
            )
        } else {
            // The same severity applies whether the executable is ready or missing.
            CheckResponse(key, category, "missing", severity, hint, fix = fix)
        }
    }
}
