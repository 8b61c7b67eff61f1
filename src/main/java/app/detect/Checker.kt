package app.detect

import com.altatix.client.response.CheckResponse

/**
 * One fact a checkup probes for a project.
 */
interface Checker {
    /** The key this probe is indexed by. */
    val key: String

    /**
     * Keys of the checks that must run before this one ([RequirementSorter.sortByDependency]);
     * default empty.
     */
    val dependsOn: Set<String>
        // By default a check waits on no other.
        get() = emptySet()

    /** Run the check against a project. */
    suspend fun check(project: ProjectContext): CheckResponse?
}
