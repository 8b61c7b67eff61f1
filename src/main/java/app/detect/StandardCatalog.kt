/*
 * Catalogs the C and C++ language standards with their -std spellings and builds option responses
 * that say whether a local compiler accepts each one. probeStandards finds a compiler through
 * context.source, runs it through context.runner with a deliberately invalid -std value, and
 * parseStandardSet collects the accepted spellings from the compiler's notes. That set, or null
 * when it is unknown, is passed to buildOptions or buildOptionsSpelled. Their supported flag and
 * their description come from CStandard.supported. The object holds no mutable state.
 */
package app.detect

import com.altatix.client.response.LevelOptionResponse
import com.altatix.projectmodel.level.CStandard

internal object StandardCatalog {
    /**
     * Each list runs from oldest to newest, so latest() can take its last entry.
     */
    private val cxxStandards = listOf(
        CStandard(true, 98, listOf("c++98", "c++03")),
        CStandard(true, 11, listOf("c++11", "c++0x")),
        CStandard(true, 14, listOf("c++14", "c++1y")),
        CStandard(true, 17, listOf("c++17", "c++1z")),
        CStandard(true, 20, listOf("c++20", "c++2a")),
        CStandard(true, 23, listOf("c++23", "c++2b")),
        CStandard(true, 26, listOf("c++26", "c++2c")),
    )

    private val cStandards = listOf(
        CStandard(false, 90, listOf("c90", "c89")),
        CStandard(false, 99, listOf("c99")),
        CStandard(false, 11, listOf("c11")),
        CStandard(false, 17, listOf("c17", "c18")),
        CStandard(false, 23, listOf("c23", "c2x")),
    )

    fun standards(cpp: Boolean): List<CStandard> = if (cpp) cxxStandards else cStandards

    fun latest(cpp: Boolean): CStandard = standards(cpp).last()

    fun findBySpelling(spelling: String): Pair<CStandard, Boolean>? {
        (cxxStandards + cStandards).forEach { s ->
            if (spelling in s.spellings) return s to false
            // The C++ list is searched before the C list, and the second value tells whether the
            // match was a GNU spelling.
            if (spelling in s.gnu) return s to true
        }
        return null
    }

    fun byYear(cpp: Boolean, year: Int): CStandard? = standards(cpp).firstOrNull {
        // Accepts a two-digit or a four-digit year: 98 becomes 1998 and 11 becomes 2011, so
        // byYear(true, 2011) and byYear(true, 11) both return the C++11 entry.
        it.year == year || it.year + (if (it.year >= 80) 1900 else 2000) == year
    }

    fun compilerNames(cpp: Boolean): List<String> =
        if (cpp) listOf("c++", "clang++", "g++") else listOf("cc", "clang", "gcc")

    /**
     * Runs the first compiler found with an invalid -std value, then reads the
     * "use ... for '<name>'" notes listing the accepted spellings. Returns null if
     * no compiler is found, the run gives no output, or no spellings are listed.
     */
    suspend fun probeStandards(context: LevelContext, cpp: Boolean): Set<String>? {
        // Tries the names in list order and uses the first one that resolves to a path.
        val exe = compilerNames(cpp).firstNotNullOfOrNull { context.source.resolvePath(it) }
            ?: return null
        val prefix = if (cpp) "c++" else "c"
        val output =
            context.runner.run(
                exe,
                listOf("-std=wtfcode-probe", "-x", prefix, "-fsyntax-only", "/dev/null"),
            ) ?: return null
        return parseStandardSet(output)
    }

    fun parseStandardSet(text: String): Set<String>? {
        // For a line such as "note: use 'c++17' or 'gnu++17' for 'ISO C++ 2017'", only the text
        // before " for '" is scanned, giving c++17 and gnu++17.
        val menu = text.lineSequence().mapNotNull { line ->
            val marker = "note: use "
            val start = line.indexOf(marker)
            if (start < 0) return@mapNotNull null
            line.substring(start + marker.length)
                .substringBefore(" for '")
                .let { spellingList -> Regex("'([^'\\s]+)'").findAll(spellingList).map { it.groupValues[1] }.toList() }
        }.flatten().toSet()
        // An empty result becomes null, so when nothing can be parsed, callers treat support as
        // unknown.
        return menu.ifEmpty { null }
    }

    /** One option per standard, valued by its year, flagged by whether the compiler takes it. */
    fun buildOptions(cpp: Boolean, supported: Set<String>?, hint: String): List<LevelOptionResponse> =
        standards(cpp).map { standard ->
            LevelOptionResponse(
                value = standard.year.toString().padStart(2, '0'),
                label = standard.label,
                supported = standard.supported(supported),
                description = describe(standard, supported, hint),
            )
        }

    /** Every standard of one language family, valued by its -std spelling. */
    fun buildOptionsSpelled(
        cpp: Boolean,
        gnu: Boolean,
        supported: Set<String>?,
        hint: String,
    ): List<LevelOptionResponse> = standards(cpp).map { standard ->
        LevelOptionResponse(
            value = standard.spelled(gnu, supported),
            label = standard.label,
            supported = standard.supported(supported),
            description = describe(standard, supported, hint),
        )
    }

    /**
     * When support is unknown there is no description. The hint is a compiler name such as the one
     * findCompilerName returns.
     */
    private fun describe(standard: CStandard, supported: Set<String>?, hint: String): String? =
        when (standard.supported(supported)) {
            true -> "$hint takes -std=${standard.spelled(false, supported)}"
            false -> "$hint does not take ${standard.label}"
            null -> null
        }

    /** The first candidate compiler name that resolves to a path, or a generic phrase. */
    fun findCompilerName(context: LevelContext, cpp: Boolean) =
        compilerNames(cpp).firstOrNull { context.source.resolvePath(it) != null } ?: "the compiler"
}
