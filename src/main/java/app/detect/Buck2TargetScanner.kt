package app.detect

import com.altatix.projectmodel.nativebuild.Buck2Config
import com.altatix.projectmodel.nativebuild.Buck2Target

/**
 * Finds buck2 build targets without running buck2.
 *
 * Reads the build file names from `.buckconfig`, collects the files with
 * those names below the root, and extracts targets with [RuleExtractor].
 */
internal class Buck2TargetScanner(private val root: String) {

    fun configPath(): String = PathUtils.join(root, ".buckconfig")

    fun loadConfig(fs: PathUtils): Buck2Config {
        // A missing or unparsable config gives the empty config.
        val text = fs.read(configPath(), MAX_READ_BYTES) ?: return Buck2Config.EMPTY
        return Buck2Config.parse(text) ?: Buck2Config.EMPTY
    }

    /**
     * Resolve buck2 cell paths to concrete directory paths relative to the
     * file system root. Reserved cells and cells outside the root are skipped;
     * the root cell comes first. Returns a list of (cellName, cellPath).
     */
    fun resolveCellPaths(fs: PathUtils, config: Buck2Config = loadConfig(fs)): List<Pair<String, String>> {
        val resolved = config.cells.entries
            .filterNot { it.key in reservedCellNames }
            .mapNotNull { (name, path) ->
                val target = if (path == ".") root else PathUtils.join(root, path)
                // Paths that fail to resolve are dropped, as are cells that normalize to somewhere
                // outside the root, such as "../x".
                val normalized = runCatching { fs.root().resolve(target).normalize() }
                    .getOrNull()?.takeIf { it.startsWith(fs.root().resolve(root).normalize()) }
                    ?: return@mapNotNull null
                name to fs.root().relativize(normalized).joinToString("/")
            }
        // sortedBy is stable, so the root cell moves to the front and the other cells keep their
        // configured order.
        return resolved
            .sortedBy { if (it.first == config.root) 0 else 1 }
    }

    fun cellPatterns(fs: PathUtils, config: Buck2Config = loadConfig(fs)): List<String> =
        resolveCellPaths(fs, config).map { (name, _) -> "$name//..." }.ifEmpty { listOf("//...") }

    fun selectBuildFiles(fs: PathUtils, config: Buck2Config = loadConfig(fs)): List<Triple<String, String, String>> {
        // Deepest cells come first so the first match below is the most specific cell; the root
        // cell's empty path matches every directory and so comes last.
        val cellPaths = resolveCellPaths(fs, config).sortedByDescending { it.second.length }
        val buildFileNames = config.buildFiles

        // Cell boundaries: the root path of every configured cell.
        val boundaries = config.cells.values.map { path ->
            if (path == ".") root else PathUtils.join(root, path)
        }.toSet()

        val allFiles = fs.listFiles(root)
            .map { PathUtils.join(root, it) }

        // Package roots discovered by .buckroot markers. Files nested under
        // these directories aren't part of the parent package.
        val packageMarkers = allFiles
            .filter { it.substringAfterLast('/') == BUCKROOT }
            .map { PathUtils.parentDir(it) }
            .filter { it != root }

        // Group candidate build files by directory, ignoring anything under buck-out.
        val filesByDir = allFiles
            .filter { it.isCandidateBuildFile(buildFileNames) }
            .groupBy { PathUtils.parentDir(it) }
            .filter { (dir, _) -> packageMarkers.none { dir.isUnderPackage(it) } }

        // Results are ordered shallowest first, then by path, so the MAX_BUILD_FILES cap keeps the
        // top-level packages.
        return filesByDir.mapNotNull { (dirPath, dirFiles) ->
            val (cellName, cellPath) = cellPaths.firstOrNull { (_, path) ->
                dirPath.isUnderPackage(path)
            } ?: return@mapNotNull null

            // Skip paths owned by a child cell.
            if (boundaries.any { it != cellPath && it.length > cellPath.length && dirPath.isUnderPackage(it) }) return@mapNotNull null

            // For example, cell path "lib" and directory "lib/a/b" give "a/b". The root cell's
            // empty path strips nothing.
            val packagePath = when (dirPath) {
                cellPath -> ""
                else -> dirPath.removePrefix(if (cellPath.isEmpty()) "" else "$cellPath/")
            }
            // The trailing slash makes the cell root's empty package path arrive as "/".
            if (IgnoredDirFilter.isIgnoredPath("$packagePath/")) return@mapNotNull null

            // Prefer the file whose name comes first in the configured build file names.
            val chosenFile = dirFiles.minBy { file ->
                buildFileNames.indexOf(file.substringAfterLast('/'))
            }
            Triple(cellName, packagePath, chosenFile)
        }
            .sortedWith(compareBy({ it.third.count { ch -> ch == '/' } }, { it.third }))
            .take(MAX_BUILD_FILES)
    }

    private fun String.isCandidateBuildFile(buildFileNames: List<String>): Boolean {
        val name = substringAfterLast('/')
        // Only directory segments are checked, so a buck-out at any depth above the file excludes
        // it.
        return name in buildFileNames && split('/').dropLast(1).none { it == BUCK_OUT }
    }

    /**
     * An empty package matches everything, and the "/" suffix stops "foo" from matching "foobar".
     */
    private fun String.isUnderPackage(pkg: String): Boolean =
        pkg.isEmpty() || this == pkg || startsWith("$pkg/")

    fun loadTargets(fs: PathUtils, config: Buck2Config = loadConfig(fs)): List<Buck2Target> =
        selectBuildFiles(fs, config).flatMap { (cellName, packagePath, filePath) ->
            val rules = fs.read(filePath, MAX_READ_BYTES)?.let { text ->
                runCatching {
                    // A file that fails to parse contributes no targets instead of failing the
                    // whole scan.
                    RuleExtractor.extract(SyntaxParser.parse("starlark", text))
                }.getOrDefault(emptyList())
            }.orEmpty()
            // Only the text after the last '.' is kept as kind, so "native.cxx_library" becomes
            // "cxx_library".
            rules.map { rule ->
                Buck2Target(
                    cell = cellName,
                    pkg = packagePath,
                    name = rule.name,
                    kind = rule.kind.substringAfterLast('.'),
                    file = filePath,
                    line = rule.line,
                )
            }
        }

    companion object {
        private const val MAX_BUILD_FILES = 2000
        /**
         * This is 256 KiB.
         */
        private const val MAX_READ_BYTES = 262144L
        private const val BUCKROOT = ".buckroot"
        private const val BUCK_OUT = "buck-out"
        private val reservedCellNames = setOf("prelude", "toolchains", "none")

        /**
         * Detects whether a `.buckconfig` file marks a buck2 workspace root.
         *
         * It does if `.buckroot` is colocated. Otherwise the ancestors are
         * walked upwards: a `.buckconfig` above means this file is nested and
         * not a root; a `.buckroot` above, or neither, means it is a root.
         */
        fun isRootMarker(path: String, fs: PathUtils): Boolean {
            if (path.substringAfterLast('/') != ".buckconfig") return false
            val dir = PathUtils.parentDir(path)
            if (fs.exists(PathUtils.join(dir, ".buckroot"))) return true
            return fs.ancestors(dir).drop(1).let { ancestors ->
                for (ancestor in ancestors) {
                    // At each ancestor, .buckconfig is checked before .buckroot, so a directory
                    // holding both makes this file nested.
                    if (fs.exists(PathUtils.join(ancestor, ".buckconfig"))) return false
                    if (fs.exists(PathUtils.join(ancestor, ".buckroot"))) return true
                }
                true
            }
        }
    }
}
