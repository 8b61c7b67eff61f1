package app.detect

import com.altatix.client.response.CheckResponse

/**
 * One fact a checkup probes for a project.
 */
interface Checker {
    /** The key this probe is indexed by. */
    val key: String

    /**
     * Paths to skip; default empty.
     */
    val excludedPaths: Set<String>
        // By default nothing is excluded, so every path is probed unless an implementation
        // overrides this.
        get() = emptySet()

    /** Run the check against a project. */
    suspend fun check(project: ProjectContext): CheckResponse?
}
