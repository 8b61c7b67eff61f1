package app.detect

import com.altatix.projectmodel.TomlTree
import java.util.concurrent.atomic.AtomicReference

/**
 * Single-entry TOML parse cache keyed on the identity of the lines list. Avoids
 * reparsing when the same lines list is looked up repeatedly.
 */
object TomlLookup {
    /**
     * Holds one entry only. A lookup with a different list replaces it, and an equal but distinct
     * list still reparses.
     */
    private val cachedTree = AtomicReference<Pair<List<String>, TomlTree?>?>(null)

    /**
     * Looks up the line of [keyPath] and [key] in the tree parsed from [lines].
     * Returns null when the text could not be parsed or the lookup finds nothing.
     */
    fun resolveTomlLine(lines: List<String>, keyPath: List<String>, key: String): Int? {
        // A cached failed parse (null tree) falls through and is parsed again. Concurrent callers
        // may both parse, and the later set wins.
        val tree = cachedTree.get().takeIf { it != null && it.first === lines }
            ?.second
            ?: TomlTree.PARSER.parse(lines.joinToString("\n"))
                .also { cachedTree.set(lines to it) }
        return tree?.lineOf(keyPath, key)
    }
}
