/*
 * Combines alternative clauses, matching a version when at least one of its clauses matches.
 */
package app.detect

import com.altatix.projectmodel.version.Version

class ParsedSpec(override val text: String, private val clauses: List<ClauseSpec>) : VersionSpec {
    override fun matches(version: Version): Boolean = clauses.any { it.matches(version) }
}
