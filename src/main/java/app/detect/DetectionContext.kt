package app.detect

import java.nio.file.Files
import java.nio.file.Path

/**
 * One directory of a repository as an ecosystem's `detect` sees it: where it is, its files on disk,
 * and how a detected module names its markers and its source.
 */
class DetectionContext(val repoRoot: Path, val dir: Path) {
    /** The module root relative to [repoRoot], `/`-separated; "" for the repository root itself. */
    val root: String get() = repoRoot.relativize(dir).joinToString("/")

    /** The disk the files are read from. */
    val fs: Disk get() = Disk

    /** Of [markerFiles] and [workspaceMarkers], the names present in [dir]. */
    fun markersOf(markerFiles: Set<String>, workspaceMarkers: Set<String>): Set<String> =
        (markerFiles + workspaceMarkers).filterTo(LinkedHashSet()) { fs.exists(dir.resolve(it)) }

    /** Which ecosystem [id] detected the module, and through what ([via]). */
    fun source(id: String, via: String): String = "$id: $via"

    /** Reads files; an unreadable file reads as null. */
    object Disk {
        fun exists(path: Path): Boolean = Files.exists(path)

        fun readText(path: Path): String? = runCatching { Files.readString(path) }.getOrNull()
    }
}
