/*
 * Parses a Python-style version constraint into a VersionSpec, or null when it places no limit.
 * The text is cleaned, split on '|' into alternatives, and each alternative's comma-separated
 * parts are normalized and passed to ClauseSpec.parse. One alternative is returned as is; several
 * are wrapped in AnyOfSpec.
 */
package app.detect

object PythonSpecParser {
    private val OPERATOR_SPACE_PATTERN = Regex("([<>=!~]+)\\s+")
    private val COMMA_PATTERN = Regex("\\s*,\\s*")
    private val PIPE_PATTERN = Regex("\\s*\\|\\s*")

    fun parse(input: String): VersionSpec? {
        // Example: ' python >= 3.8 , < 4 ' becomes '>=3.8,<4'. Anything after the first remaining
        // space is dropped.
        val constraint = input
            .trim()
            .removePrefix("python")
            .trim()
            .replace(OPERATOR_SPACE_PATTERN, "$1")
            .replace(COMMA_PATTERN, ",")
            .replace(PIPE_PATTERN, "|")
            .substringBefore(' ')
            .trim()
        if (constraint.isEmpty() || constraint == "*" || constraint == "=*" || constraint == "==*") return null
        val clauses = constraint.split('|').map { clause ->
            val replacement = clause.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(",") { normalizeEquality(it) }
            ClauseSpec.parse(replacement)
        }
        // A single clause is returned without wrapping.
        return if (clauses.size == 1) clauses.single() else AnyOfSpec(constraint, clauses)
    }

    // Turns bare and single "=" versions into "==" clauses, widening short versions to wildcards.
    private fun normalizeEquality(clause: String) = when {
        clause.startsWith("==") -> "==" + clause.drop(2).substringBefore('=')
        clause.startsWith("=") -> "==" + toWildcard(clause.drop(1).substringBefore('='))
        // A bare '3.8' has one dot, so it becomes '==3.8.*', while '3.8.1' becomes '==3.8.1'.
        clause.firstOrNull()?.isDigit() == true ->
            if (clause.count { it == '.' } < 2 && !clause.endsWith(".*")) "==" + toWildcard(clause) else "==" + clause
        else -> clause
    }

    private fun toWildcard(version: String) = if (version.endsWith(".*")) version else "$version.*"
}
