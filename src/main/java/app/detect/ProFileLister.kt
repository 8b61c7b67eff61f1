package app.detect

/**
 * Lists top-level qmake `.pro` files: those with no other `.pro` file's directory among their
 * ancestors, shallowest first, then lexically.
 */
object ProFileLister {
    fun listProFiles(paths: PathUtils): List<String> {
        // Ignored .pro files never enter dirSet, so they cannot hide .pro files nested below them.
        val pros = paths.listFiles("").filter {
            it.endsWith(".pro") && !IgnoredDirFilter.isIgnoredPath(it)
        }
        // A hash set keeps each ancestor lookup constant-time across all .pro files.
        val dirSet = pros.map(PathUtils::parentDir).toHashSet()
        // Top-level only: drop any pro with another pro's directory among its ancestors.
        val toplevel = pros.filter { pro ->
            paths.ancestors(PathUtils.parentDir(pro)).drop(1).all { it !in dirSet }
        }
        // Path-separator count first, then lexical to break ties between siblings.
        return toplevel.sortedWith(compareBy<String> { it.count { c -> c == '/' } }.thenBy { it })
    }
}
