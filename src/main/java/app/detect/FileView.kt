package app.detect

/**
 * A read-only view of the project files a rule can inspect.
 */
interface FileView {
    /** Whether [path] exists. */
    fun exists(path: String): Boolean

    /** Read the text of the file at [path], or null when it is absent, passing [maxBytes] to the implementation. */
    fun read(path: String, maxBytes: Long = 524288L): String?

    /**
     * [path] itself followed by each of its parent directories, as given by
     * [PathUtils.parentDir], until the empty path is reached.
     */
    fun ancestors(path: String): List<String> =
        generateSequence(path) { if (it.isEmpty()) null else PathUtils.parentDir(it) }.toList()
}
