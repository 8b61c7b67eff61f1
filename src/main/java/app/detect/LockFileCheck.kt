package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import java.nio.file.Files
import java.nio.file.Path

/**
 * Checks that a project's packages are installed: one of [installMarkers] must exist under the
 * project root (else missing, a block), and [stampFile] must not have changed after the newest
 * of [inputFiles] (else mismatched, which weakens).
 */
class LockFileCheck(
    override val key: String,
    private val category: String,
    /** Files that mark an install — the first present one is named in output. */
    private val installMarkers: List<String>,
    private val hint: String,
    private val fix: FixResponse?,
    private val stampFile: String?,
    private val inputFiles: List<String>,
    private val requires: Set<String>
) : Checker {

    /**
     * RequirementSorter reads these as the keys of checks that must run first.
     */
    override val dependsOn: Set<String> get() = requires

    override suspend fun check(project: ProjectContext): CheckResponse {
        val dir = project.paths.root()
        // installMarkers order decides which file is named when several exist.
        val installMarker = installMarkers.firstOrNull { Files.exists(dir.resolve(it)) }
            ?: return CheckResponse(key, category, "missing", "blocks", hint, fix = fix)
        // A missing or unreadable stamp file gives null, which skips the mismatch test.
        val stampTime = stampFile?.let { dir.resolve(it).lastModifiedMillis() }
        // Unreadable inputs are dropped; with none left, no mismatch is reported.
        val newestInput = inputFiles.mapNotNull { dir.resolve(it).lastModifiedMillis() }.maxOrNull()
        // The stamp time must be strictly newer; equal times count as ready.
        if (stampTime != null && newestInput != null && stampTime > newestInput) {
            // stampFile cannot be null here, because stampTime was computed from it.
            return CheckResponse(
                key, category, "mismatched", "weakens",
                "$stampFile changed after the packages were installed: what is installed may not be what it locks.",
                file = stampFile, fix = fix
            )
        }
        return CheckResponse(key, category, "ready", "blocks", "Installed in $installMarker.")
    }

    private fun Path.lastModifiedMillis(): Long? =
        runCatching { Files.getLastModifiedTime(this).toMillis() }.getOrNull()
}
