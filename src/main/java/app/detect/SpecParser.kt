/*
 * Converts a user constraint string into a VersionSpec. It splits the string on "|" or "||" into
 * alternatives, rewrites each alternative's whitespace- or comma-separated tokens into plain
 * comparisons, and passes the comma-joined result to ClauseSpec.parse. A single alternative is
 * returned as its ClauseSpec, and several are wrapped in a ParsedSpec that keeps the trimmed input
 * as its text.
 */
package app.detect

import com.altatix.projectmodel.version.Version

object SpecParser {
    private val orSplitRegex = "\\|\\|?".toRegex()
    private val operatorSpaceRegex = "([<>=!~^]+)\\s+".toRegex()
    private val separatorRegex = "[\\s,]+".toRegex()

    fun parse(spec: String): VersionSpec {
        val trimmed = spec.trim()
        val clauses =
            trimmed
                .split(orSplitRegex)
                .map { clause ->
                    val base = clause.trim()
                    // Joins an operator to its operand, so ">= 1.2" becomes ">=1.2" and is not
                    // split into two tokens by the separator regex.
                    val collapsedOperators = operatorSpaceRegex.replace(base, "$1")
                    val tokens =
                        collapsedOperators
                            .split(separatorRegex)
                            .filter { it.isNotEmpty() }
                    val normalized = tokens.joinToString(",") { normalizeClause(it) }
                    ClauseSpec.parse(normalized)
                }

        if (clauses.size == 1) {
            return clauses.single()
        }
        return ParsedSpec(trimmed, clauses)
    }

    private fun normalizeClause(token: String): String = normalizeSpec(token)

    private fun normalizeSpec(token: String): String {
        val body = token.drop(1).trim()
        if (token.startsWith("^")) {
            val base = Version.parse(body)
            // "^1.2.3" becomes ">=1.2.3,<2". An unparsable body keeps the caret, which ClauseSpec
            // reads as an unknown operator and never matches.
            return if (base != null) ">=${body},<${caretUpper(base)}" else token
        }
        // "~=" is excluded because ClauseSpec handles it itself. "~1.2.3" becomes ">=1.2.3,<1.3".
        if (token.startsWith("~") && !token.startsWith("~=")) {
            val base = Version.parse(body)
            return if (base != null) ">=${body},<${tildeUpper(base)}" else token
        }
        // "*" becomes a lower bound of 0.
        if (token == "*") return ">=0"
        // A bare version such as "1.2" becomes "==1.2".
        if (token.firstOrNull()?.isDigit() == true) return "==$token"
        return token
    }

    // Caret upper bound: bump the first non-zero part (or the last part if all are zero).
    private fun caretUpper(version: Version): String {
        // For 0.2.3 the first non-zero part is at index 1, giving "0.3". For 0.0 every part is
        // zero, so the last part is bumped, giving "0.1".
        val firstNonZero = version.parts.indexOfFirst { it != 0 }
        val bumpIndex = if (firstNonZero >= 0) firstNonZero else version.parts.size - 1
        val upperParts = version.parts.take(bumpIndex) + (version.parts[bumpIndex] + 1)
        return upperParts.joinToString(".")
    }

    // Tilde upper bound: bump the minor part, or the major part if only one part is given.
    private fun tildeUpper(version: Version): String =
        if (version.parts.size == 1) {
            (version.parts[0] + 1).toString()
        } else {
            "${version.parts[0]}.${version.parts[1] + 1}"
        }
}
