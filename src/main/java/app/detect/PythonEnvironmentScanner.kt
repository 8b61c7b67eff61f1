package app.detect

import com.altatix.client.Json
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads what a Python environment contains, straight from its files on disk.
 */
object PythonEnvironmentScanner {

    /**
     * Whether [moduleName] is installed in the environment at [root]: some
     * site-packages directory holds it as a package directory, a flat module
     * or a compiled extension, or reaches it through a `.pth` path, an
     * editable install's `direct_url.json`, or a `top_level.txt` record.
     * Blank names and names with a path separator never match.
     */
    fun hasModule(root: Path, moduleName: String): Boolean =
        !moduleName.isBlank() && '/' !in moduleName && '\\' !in moduleName &&
            sitePackagesDirs(root).any { moduleInstalled(it, moduleName) }

    /**
     * Every site-packages directory under [root]: `site-packages` and
     * `dist-packages` below `lib`/`lib64` python directories, and the Windows
     * one (`<root>/Lib/site-packages`), with symlinked duplicates
     * (`lib64` usually mirrors `lib`) dropped by real path.
     */
    fun sitePackagesDirs(root: Path): List<Path> {
        val candidates = mutableListOf<Path>()
        // lib64 comes after lib, so when both resolve to one directory the lib entry is the one
        // kept.
        for (dir in listOf("lib", "lib64")) {
            val libDir = root.resolve(dir)
            if (Files.isDirectory(libDir)) {
                // An unreadable lib directory contributes no candidates instead of failing the
                // scan.
                val pythonDirs = try {
                    Files.list(libDir).use { it.filter(::isPythonDirectory).toList() }
                } catch (e: Exception) {
                    emptyList()
                }
                for (pythonDir in pythonDirs) {
                    candidates.add(pythonDir.resolve("site-packages"))
                    candidates.add(pythonDir.resolve("dist-packages"))
                }
            }
        }
        // Always added; the directory filter below drops it on non-Windows layouts.
        candidates.add(root.resolve("Lib/site-packages"))

        // Keyed by real path; if that cannot be resolved, the normalized absolute path is used so
        // the entry is still deduplicated.
        val seen = mutableSetOf<Path>()
        return candidates.filter { dir ->
            Files.isDirectory(dir) &&
                seen.add(runCatching { dir.toRealPath() }.getOrElse { dir.toAbsolutePath().normalize() })
        }
    }

    private fun isPythonDirectory(path: Path): Boolean {
        val name = path.fileName.toString()
        // Prefix match, e.g. `python3.12` or `pypy3.10`.
        return name.startsWith("python") || name.startsWith("pypy")
    }

    /**
     * Whether [dir] holds [name] as a package directory, a flat module or a
     * compiled extension (`name.so`, `name.pyd`, …).
     */
    private fun packageInDirectory(dir: Path, name: String): Boolean =
        moduleFileExists(dir, name) ||
            listEntries(dir).any { entry ->
                val file = entry.fileName.toString()
                // Cut at the first dot, so `foo.cpython-312-x86_64-linux-gnu.so` counts as `foo`.
                file.substringBefore('.') == name &&
                    (file.endsWith(".so") || file.endsWith(".pyd")) &&
                    Files.isRegularFile(entry)
            }

    /**
     * Like [packageInDirectory], also following `.pth` files, editable
     * `direct_url.json` records and `top_level.txt` records.
     */
    private fun moduleInstalled(dir: Path, name: String): Boolean {
        // Cheap direct file checks run before the directory is listed.
        if (moduleFileExists(dir, name)) return true
        val entries = listEntries(dir)
        for (entry in entries) {
            val file = entry.fileName.toString()
            if (file.substringBefore('.') == name &&
                (file.endsWith(".so") || file.endsWith(".pyd")) &&
                Files.isRegularFile(entry)
            ) return true
        }
        // Metadata is read only after no extension file in the whole directory matched.
        for (entry in entries) {
            val file = entry.fileName.toString()
            when {
                // Paths listed in a .pth file, followed one level deep.
                file.endsWith(".pth") && Files.isRegularFile(entry) -> {
                    // Oversized or unreadable .pth files are skipped, not treated as errors.
                    val lines = readSmallFile(entry) ?: continue
                    for (path in readPthPaths(lines, dir)) {
                        // packageInDirectory does not read .pth files, so nesting stops here.
                        if (Files.isDirectory(path) && packageInDirectory(path, name)) return true
                    }
                }

                // Editable installs record their project root in
                // direct_url.json; top_level.txt names the installed packages.
                file.endsWith(".dist-info") && Files.isDirectory(entry) -> {
                    val direct = entry.resolve("direct_url.json")
                        .takeIf { Files.isRegularFile(it) }
                        ?.let { readSmallFile(it)?.let(::parseDirectUrl) }
                    // Both the project root and its `src/` layout are tried.
                    if (direct != null && Files.isDirectory(direct)) {
                        if (packageInDirectory(direct, name)) return true
                        val src = direct.resolve("src")
                        if (Files.isDirectory(src) && packageInDirectory(src, name)) return true
                    }
                    val record = entry.resolve("top_level.txt")
                    // A missing or unreadable record reads as empty text and matches nothing.
                    if (Files.isRegularFile(record) && name in parseTopLevelNames(readSmallFile(record) ?: "")) {
                        return true
                    }
                }

                // Legacy egg-info metadata with its top_level.txt.
                file.endsWith(".egg-info") && Files.isDirectory(entry) -> {
                    if (Files.isRegularFile(entry.resolve("top_level.txt")) &&
                        name in parseTopLevelNames(readSmallFile(entry.resolve("top_level.txt")) ?: "")
                    ) return true
                }
            }
        }
        return false
    }

    private fun moduleFileExists(dir: Path, name: String): Boolean =
        Files.isDirectory(dir.resolve(name)) ||
            Files.isRegularFile(dir.resolve("$name.py")) ||
            Files.isRegularFile(dir.resolve("$name.so")) ||
            Files.isRegularFile(dir.resolve("$name.pyd"))

    private fun listEntries(dir: Path): List<Path> = try {
        Files.list(dir).use { it.toList() }
    } catch (e: Exception) {
        emptyList()
    }

    /** The file's text, or null when it is larger than 64 KiB or unreadable. */
    private fun readSmallFile(path: Path): String? = try {
        // Files over 65,536 bytes are refused so metadata reads stay bounded.
        if (Files.size(path) > 64 * 1024) null else Files.readString(path)
    } catch (e: Exception) {
        null
    }

    /**
     * Top-level package names out of a `top_level.txt`: one per line, each
     * cut at its first `/`, blank lines skipped.
     */
    fun parseTopLevelNames(text: String): Set<String> =
        text.lineSequence()
            .map { it.trim().substringBefore('/') }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * The project path an editable install recorded in its
     * `direct_url.json`, or null when the install is not editable or its URL
     * is not a `file://` one.
     */
    fun parseDirectUrl(text: String): Path? {
        val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        // Only a JSON boolean true counts; a string "true" or a missing flag means not editable.
        if (root.path("dir_info").path("editable").takeIf { it.isBoolean }?.asBoolean() != true) {
            return null
        }
        val url = root.path("url").takeIf { it.isString }?.asString() ?: return null
        if (!url.startsWith("file://")) return null
        // A malformed URI or a non-local path gives null instead of throwing.
        return runCatching { Path.of(URI(url)) }.getOrNull()
    }

    /**
     * The paths a `.pth` file lists, resolved against [base]; blank lines,
     * comments and `import` lines are skipped.
     */
    fun readPthPaths(text: String, base: Path): List<Path> =
        text.lineSequence()
            .map { it.trim() }
            .filter {
                // Lines starting with `import` plus a space or tab are code, not paths.
                it.isNotEmpty() && !it.startsWith("#") &&
                    !it.startsWith("import ") && !it.startsWith("import\t")
            }
            .mapNotNull { line -> runCatching { base.resolve(line).normalize() }.getOrNull() }
            .toList()

}
