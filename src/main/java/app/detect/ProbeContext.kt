/*
 * Bundles what a probe needs: base directory, environment, cellar directory, a name resolver and a
 * version detector. It also offers filesystem helpers that resolve paths against a private root
 * and turn I/O failures into empty or null results.
 */
package app.detect

import java.nio.file.Files
import java.nio.file.Path

class ProbeContext(
    val baseDir: Path,
    private val rootDir: Path,
    val env: Map<String, String>,
    val cellarDir: Path?,
    val resolver: (String) -> Path?,
    val versionDetector: VersionDetector,
) {
    val toolDirs: ToolDirs = ToolDirs(baseDir, env)

    fun resolve(relative: String): Path = rootDir.resolve(relative)

    fun listEntries(path: Path): List<Path> =
        try {
            // Only subdirectories are kept, sorted so that callers see a stable order.
            if (!isDir(path)) emptyList() else Files.list(path).use { entries ->
                entries.filter(this::isDir).sorted().toList()
            }
        } catch (e: Exception) {
            emptyList()
        }

    fun asExecutable(path: Path): Path? =
        if (Files.isRegularFile(path) && Files.isExecutable(path)) path else null

    fun canonicalOr(path: Path): Path = runCatching { path.toRealPath() }.getOrElse { path }

    fun readTextOrNull(path: Path): String? = runCatching {
        // Files of 65,536 bytes or more give null, as does any read error.
        if (!Files.isRegularFile(path) || Files.size(path) >= 65_536) null else Files.readString(path)
    }.getOrNull()

    private fun isDir(path: Path): Boolean = Files.isDirectory(path)
}
