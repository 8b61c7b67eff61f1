package app.detect

/**
 * Resolves Python module paths to files of the project.
 *
 * @param sourceRoots where the top package (or module) can sit, relative to the project root.
 * "" is the project root itself and "src" is the usual src layout.
 */
class ModulePathResolver(
    paths: List<String>,
    private val sourceRoots: List<String> = listOf("", "src")
) {
    private val files = paths.toHashSet()
    private val directories: Set<String> = buildSet {
        paths.forEach { path ->
            var i = path.indexOf('/')
            // Adds every directory prefix, so `app/detect/x.py` gives `app` and `app/detect`. A
            // path with a leading slash adds nothing, as its first index is 0.
            while (i > 0) {
                add(path.substring(0, i))
                i = path.indexOf('/', i + 1)
            }
        }
    }

    /**
     * Resolve an absolute Python module path such as `app.detect` to a project file. Returns the
     * module file (`app/detect.py`) or the package entry point (`app/detect/__init__.py`).
     */
    fun resolveModule(module: String): String? {
        val tail = module.replace('.', '/')
        // Roots are tried in order, so a module at the project root wins over one under `src`.
        return sourceRoots.firstNotNullOfOrNull { findModuleFile(join(it, tail)) }
    }

    /**
     * Resolve a module path to a directory of this project. Unlike [resolveModule] this does not
     * require the directory to be a Python module, so a path to a data directory such as
     * `app/fixtures` is known too. Returns null when no directory of this project carries the path.
     */
    fun findModuleDir(module: String): String? {
        val tail = module.replace('.', '/')
        for (root in sourceRoots) {
            val candidate = join(root, tail)
            if (candidate in directories) return candidate
        }
        return null
    }

    /**
     * Resolve a relative import from the module at [path]. The dots in the import select how far up
     * the package hierarchy it reaches: one dot is the current package, every further dot goes one
     * level up.
     */
    fun resolveRelativeImport(path: String, level: Int, module: String): String? {
        // For `app/detect/x.py` at level 2 with module `util`, base goes `app/detect`, then `app`,
        // giving `app/util.py` or `app/util/__init__.py`.
        var base = path.substringBeforeLast('/', missingDelimiterValue = "")
        // One dot is the package of the importing module, so climb `level - 1` levels.
        repeat(level - 1) {
            // A level that climbs above the project root has no package to resolve, so it gives
            // null.
            if (base.isEmpty()) return null
            base = base.substringBeforeLast('/', missingDelimiterValue = "")
        }
        // `from . import x` has an empty module and names the package itself, found only through
        // its `__init__.py`.
        if (module.isEmpty()) {
            val init = join(base, "__init__.py")
            return if (init in files) init else null
        }
        return findModuleFile(join(base, module.replace('.', '/')))
    }

    // A module `a/b` is either the file `a/b.py` or the package `a/b/__init__.py`. A bare
    // directory is not enough, namespace packages without `__init__.py` are skipped.
    private fun findModuleFile(base: String): String? =
        "$base.py".takeIf { it in files } ?: "$base/__init__.py".takeIf { it in files }

    private fun join(base: String, name: String) = if (base.isEmpty()) name else "$base/$name"
}
