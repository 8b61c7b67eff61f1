/*
 * Indexes level sources by each kind they declare, so LevelWriter can collect levels from every
 * source for a project's kind and write through the first one whose aliases match.
 */
package app.detect

class WriterRegistry(sources: List<LevelSource>) {
    /**
     * groupBy keeps list order, so defaultWriters order decides which duplicate key distinctBy
     * keeps.
     */
    private val writersByKind: Map<String, List<LevelSource>> = sources
        .flatMap { source -> source.kinds.map { kind -> kind to source } }
        .groupBy(Pair<String, LevelSource>::first) { it.second }

    /**
     * Unknown kinds yield an empty list.
     */
    fun writersFor(kind: String): List<LevelSource> = writersByKind[kind] ?: emptyList()

    companion object Factory {
        /** The default level sources, in the order their levels are collected. */
        fun defaultWriters(): WriterRegistry = WriterRegistry(listOf(
            CMakeStandards(),
            LanguageFlagResolver(),
            MesonStandardResolver(),
            MakeStandardHandler(),
            JavaLevelFinder(),
            MavenLevelSource(),
            CargoEditions(),
            GoLevelDetector(),
            PythonLevelSource(),
            TsTargetLevels(),
            SwiftLanguageLevels(),
        ))
    }
}
