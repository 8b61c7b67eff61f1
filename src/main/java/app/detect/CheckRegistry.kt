/*
 * Maps detector keys to the checks that answer them, for direct lookup.
 */
package app.detect

class CheckRegistry(checks: List<Check>) {

    /**
     * If two checks share a key, toMap keeps the later one in the list.
     */
    private val registry = checks
        .flatMap { check -> check.kinds.map { kind -> kind to check } }
        .toMap()

    fun find(key: String): Check? = registry[key]

    companion object {
        fun defaults(): CheckRegistry = CheckRegistry(
            listOf(
                GradleEnvironmentProbe(),
                MavenEnvironmentProbe(),
                NodeEnvironmentChecker(),
                PythonCheck(),
                RustEnvironmentChecker(),
                GoEnvironmentCheck(),
            )
        )
    }
}
