package detect

import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * File-name globs such as `*.sln`: `*` and `?` stand for any run of characters and any one
 * character, `[...]` for one of a set, `{a,b}` for alternatives.
 */
object GlobMatcher {
    /** Whether [s] holds a glob character, so it must be matched rather than looked up by name. */
    fun isPattern(s: String): Boolean = s.any { it in "*?[{" }

    /** Whether [name] matches any of [patterns]. */
    fun matchesAny(name: String, patterns: Collection<String>): Boolean {
        val path = Path.of(name)
        return patterns.any { FileSystems.getDefault().getPathMatcher("glob:$it").matches(path) }
    }
}
