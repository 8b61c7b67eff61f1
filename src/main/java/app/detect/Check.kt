/*
 * Declares what a check provides: the detector keys it answers, fetching a project's environment,
 * and running a list of checkers.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.EnvironmentResponse

interface Check {
    /**
     * The detector keys this check answers to.
     */
    val kinds: Set<String>

    suspend fun fetchEnvironment(project: ProjectContext): EnvironmentResponse

    /**
     * Checkers are ordered by RequirementSorter.sortByDependency, and null results are dropped.
     */
    suspend fun checkAll(project: ProjectContext, checks: List<Checker>): List<CheckResponse> =
        RequirementSorter.sortByDependency(checks).mapNotNull { it.check(project) }
}
