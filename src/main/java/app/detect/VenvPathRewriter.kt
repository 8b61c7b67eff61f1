package app.detect

/**
 * Rewrites an interpreter command so that its last entry is replaced, or, for a lone
 * `<venv>/bin/python` or `<venv>/bin/python3` path, so that the replacement sits in the same
 * directory.
 */
object VenvPathRewriter {
    /**
     * [paths] with its last entry swapped for [replacement]; a single `/bin/python` or
     * `/bin/python3` path gets [replacement] as its sibling; null otherwise.
     */
    fun replaceLastEntry(paths: List<String>, replacement: String): List<String>? {
        // Two or more entries keep all but the last, so ["a", "b"] with "c" gives ["a", "c"].
        if (paths.size > 1) return paths.dropLast(1) + replacement
        val only = paths.singleOrNull()
        // "/p/.venv/bin/python3" with "pip" gives "/p/.venv/bin/pip". An empty list or any other
        // single entry gives null.
        val interpreterSibling = only != null && (only.endsWith("/bin/python") || only.endsWith("/bin/python3"))
        return if (interpreterSibling) listOf(paths.single().substringBeforeLast('/') + "/$replacement") else null
    }
}
