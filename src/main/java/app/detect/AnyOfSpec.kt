/*
 * Matches a version when at least one of its clauses matches it, so an empty clause list matches
 * nothing.
 */
package app.detect

import com.altatix.projectmodel.version.Version

class AnyOfSpec(
    override val text: String,
    private val clauses: List<ClauseSpec>
) : VersionSpec {
    override fun matches(version: Version): Boolean = clauses.any { it.matches(version) }
}
