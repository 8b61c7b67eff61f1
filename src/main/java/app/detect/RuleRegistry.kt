/*
 * Orders the given ecosystem rules by rank and indexes them by id; defaultRules() builds the
 * registry from the built-in set.
 */
package app.detect

/**
 * Holds the detection rules, sorted by rank and indexed by id.
 */
class RuleRegistry(rules: List<Ecosystem>) {
    /**
     * sortedWith is stable, so rules of equal rank keep their input order.
     */
    private val ruleList = rules.sortedWith(RankComparator())
    /**
     * If two rules share an id, associateBy keeps the later one.
     */
    private val rulesById = rules.associateBy { it.id }

    /** The rules in ascending rank order. */
    fun rules(): List<Ecosystem> = ruleList

    internal class RankComparator : Comparator<Ecosystem> {
        override fun compare(a: Ecosystem, b: Ecosystem): Int = compareValues(a.rank, b.rank)
    }

    companion object {
        fun defaultRules(): RuleRegistry = RuleRegistry(listOf(
            CargoBuildSystem(),
            GoEcosystem(),
            NodeDetector(),
            DartProjectDetector(),
            ComposerEcosystem(),
            DotNetProjectDetector(),
            BundlerProjectSpec(),
            SbtBuildSystem(),
            MillStrategy(),
            LuaRocksSpec(),
            RProjectSpec(),
            JuliaLanguage(),
        ))
    }
}
