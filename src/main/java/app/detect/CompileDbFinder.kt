/*
 * Finds directories that contain a compile_commands.json under a project and keeps track of which
 * one is active. The candidates are the project root and the visible subdirectories of the root
 * and of out/build. A chosen directory can be saved in a cache file as a path relative to the
 * root. resolveBuildDir tries the saved choice first, then the newest candidate, then a legacy
 * directory under the cache dir, and buildCacheKey builds a key from whichever one wins.
 */
package app.detect

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

object CompileDbFinder {
    private val buildDirs = listOf("out/build")

    /**
     * Returns the directories newest first; mapNotNull drops any directory whose database vanishes
     * or cannot be read between discovery and sorting.
     */
    fun findCompileDbs(projectRoot: Path): List<Path> {
        val found = mutableListOf<Path>()
        val root = projectRoot.takeIf { it.resolve("compile_commands.json").isRegularFile() }
        if (root != null) found.add(root)
        val candidateRoots = listOf(projectRoot) + buildDirs.map { projectRoot.resolve(it) }
        for (base in candidateRoots) {
            for (child in listCandidateSubdirs(base)) {
                if (child.resolve("compile_commands.json").isRegularFile()) found.add(child)
            }
        }
        return found.distinct()
            .mapNotNull { path -> path.resolve("compile_commands.json").getLastModifiedOrNull()?.let { path to it } }
            .sortedWith(CompileDbTimeComparator<Pair<Path, FileTime>>())
            .map { (path, _) -> path }
    }

    /**
     * Passing null clears the selection. Otherwise the path is stored relative to the normalized
     * root with forward slashes, e.g. root /p and buildDir /p/out/build/debug store
     * out/build/debug; the root itself is stored as '.' because relativize gives an empty string.
     */
    fun writeActiveBuildDir(projectRoot: Path, cacheDir: Path, buildDir: Path?) {
        val file = cacheDir.resolve("active-compile-db.txt")
        if (buildDir == null) {
            Files.deleteIfExists(file)
            return
        }
        val root = projectRoot.toAbsolutePath().normalize()
        val normalized = buildDir.toAbsolutePath().normalize()
        require(normalized.startsWith(root)) { "Build directory must be inside the project root." }
        val relative = root.relativize(normalized).toString().replace('\\', '/')
        Files.createDirectories(file.parent)
        Files.writeString(file, relative.ifEmpty { "." })
    }

    /**
     * Returns null for a missing, unreadable or blank file, for a path outside the root, or for a
     * directory without a database, so a stale choice falls through in resolveBuildDir.
     */
    fun readActiveBuildDir(projectRoot: Path, cacheDir: Path): Path? {
        val file = cacheDir.resolve("active-compile-db.txt")
        val relative = try {
            if (file.isRegularFile()) Files.readString(file).trim() else return null
        } catch (_: IOException) {
            return null
        }
        if (relative.isEmpty()) return null
        val root = projectRoot.toAbsolutePath().normalize()
        // Normalizing after resolve collapses '..' segments, so the startsWith check sees the real
        // target.
        val candidate = (if (relative == ".") root else root.resolve(relative)).normalize()
        // Reject stored entries that point outside the project root.
        if (!candidate.startsWith(root)) return null
        return candidate.takeIf { it.resolve("compile_commands.json").getLastModifiedOrNull() != null }
    }

    fun resolveBuildDir(projectRoot: Path, cacheDir: Path): Path? {
        var best = readActiveBuildDir(projectRoot, cacheDir)
        if (best == null) best = findNewestBuildDir(projectRoot)
        if (best == null) best = findLegacyCompileCommandsDir(projectRoot, cacheDir)
        return best
    }

    /**
     * The key is the absolute path plus the database's modification time in milliseconds, e.g.
     * /p/build:12345, so it changes when the selection switches or the database is rewritten.
     */
    fun buildCacheKey(projectRoot: Path, cacheDir: Path): String? {
        val dbDir = resolveBuildDir(projectRoot, cacheDir) ?: return null
        val timestamp = dbDir.resolve("compile_commands.json").getLastModifiedOrNull()?.toMillis() ?: return null
        return "${dbDir.toAbsolutePath().normalize()}:$timestamp"
    }

    fun findNewestBuildDir(projectRoot: Path): Path? {
        // A database at the project root takes precedence, so no subdirectory is returned.
        if (Files.exists(projectRoot.resolve("compile_commands.json"))) return null
        val candidateRoots = listOf(projectRoot) + buildDirs.map { projectRoot.resolve(it) }
        // maxByOrNull keeps the first of equally recent entries, so on a tie the root's children
        // win over those of out/build.
        return candidateRoots.flatMap(::listCandidateSubdirs)
            .mapNotNull { path -> path.resolve("compile_commands.json").getLastModifiedOrNull()?.let { path to it } }
            .maxByOrNull { (_, time) -> time }
            ?.first
    }

    /**
     * The cache copy counts only when there is no root compile_commands.json, no compile_flags.txt
     * and no scanned subdirectory database.
     */
    fun findLegacyCompileCommandsDir(projectRoot: Path, cacheDir: Path): Path? {
        val legacyDir = cacheDir.resolve("compile-commands")
        if (legacyDir.resolve("compile_commands.json").getLastModifiedOrNull() == null) return null
        return legacyDir.takeIf {
            !Files.exists(projectRoot.resolve("compile_commands.json")) &&
                !Files.exists(projectRoot.resolve("compile_flags.txt")) &&
                findNewestBuildDir(projectRoot) == null
        }
    }

    fun legacyCompileDbMillis(projectRoot: Path, cacheDir: Path): Long? {
        return findLegacyCompileCommandsDir(projectRoot, cacheDir)
            ?.resolve("compile_commands.json")
            ?.getLastModifiedOrNull()
            ?.toMillis()
    }

    /**
     * Skips dot-prefixed names and takes at most 512 directories in listing order; a missing base
     * or a listing error gives an empty list.
     */
    private fun listCandidateSubdirs(dir: Path): List<Path> {
        if (!dir.isDirectory()) return emptyList()
        return try {
            Files.list(dir).use { stream ->
                stream.filter { it.isVisibleDirectory() }.limit(512).toList()
            }
        } catch (_: IOException) {
            emptyList()
        }
    }

    /**
     * Also serves as an existence check: returns null for a missing or non-regular file and on an
     * I/O failure.
     */
    private fun Path.getLastModifiedOrNull(): FileTime? = try {
        if (isRegularFile()) Files.getLastModifiedTime(this) else null
    } catch (_: IOException) {
        null
    }

    private fun Path.isVisibleDirectory(): Boolean = isDirectory() && !fileName.toString().startsWith(".")
}
