package app.detect

import java.nio.file.Path

/** Picks a path for a directory under a root. */
fun interface PathChooser {
    /** the path chosen for [dir] under [root], or null when none is chosen. */
    fun chosen(root: Path, dir: String): Path?

    companion object {
        // The shared default picks nothing, so callers always receive null.
        val none: PathChooser = PathChooser(::noChoice)

        /** The `python:<dir>` key for [dir]; an empty directory becomes `.`. */
        fun pythonSpec(dir: String): String {
            // An empty dir maps to "python:.", while "api" maps to "python:api".
            val s = dir.ifEmpty { "." }
            return "python:$s"
        }

        /** Default chooser: never picks a path. */
        private fun noChoice(root: Path, dir: String): Path? = null
    }
}
