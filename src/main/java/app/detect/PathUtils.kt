package app.detect

import java.nio.file.Files
import java.nio.file.Path

/**
 * The project's files: the [root] directory on disk and [names], the root-relative paths
 * ('/'-separated) of the files it holds. Paths given to the members are root-relative, with ""
 * for the root itself.
 */
class PathUtils(private val root: Path, private val names: List<String>) : FileView {
    /** The absolute project root. */
    fun root(): Path = root

    override fun exists(path: String): Boolean = Files.exists(root.resolve(path))

    /** The text of [path]; null when it is absent, unreadable or larger than [maxBytes]. */
    override fun read(path: String, maxBytes: Long): String? = runCatching {
        val file = root.resolve(path)
        if (Files.isRegularFile(file) && Files.size(file) <= maxBytes) Files.readString(file) else null
    }.getOrNull()

    /** Whether [path] is a regular file the user may run. */
    fun isExecutable(path: String): Boolean = root.resolve(path).let { Files.isRegularFile(it) && Files.isExecutable(it) }

    /** The project's files under [dir] at any depth, relative to [dir]; "" lists them all. */
    fun listFiles(dir: String): List<String> =
        if (dir.isEmpty()) names else names.filter { it.startsWith("$dir/") }.map { it.removePrefix("$dir/") }

    companion object {
        /** [name] under [dir]; an empty [dir] gives [name] itself. */
        fun join(dir: String, name: String): String = listOf(dir, name).filter { it.isNotEmpty() }.joinToString("/")

        /** The directory holding [path]; "" for a top-level path. */
        fun parentDir(path: String): String = path.substringBeforeLast('/', "")

        /** [path] with empty and "." segments dropped, and each ".." cancelling the segment before it. */
        fun normalize(path: String): String = path.split('/').fold(ArrayList<String>()) { parts, part ->
            when {
                part.isEmpty() || part == "." -> Unit
                part == ".." && parts.isNotEmpty() && parts.last() != ".." -> parts.removeAt(parts.lastIndex)
                else -> parts.add(part)
            }
            parts
        }.joinToString("/")

        /** The working directory of a run configuration for the project directory [dir]; "." for the root. */
        fun toWorkingDir(dir: String): String = dir.ifEmpty { "." }
    }
}
