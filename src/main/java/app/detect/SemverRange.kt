/*
 * Parses an npm-style semver range into groups of predicates and tests versions against them.
 * parse splits the text on '||' into alternatives. It joins operators to their versions and splits
 * each alternative on whitespace into tokens. toPredicate turns each token into a predicate, and a
 * three-token 'a - b' alternative becomes a pair of inclusive bounds. Malformed tokens become
 * predicates that return false.
 */
package app.detect

import com.altatix.projectmodel.version.Version

/**
 * Each inner list of rangeGroups is one '||' alternative, and all of its predicates must hold.
 */
class SemverRange private constructor(override val text: String, private val rangeGroups: List<List<(Version) -> Boolean>>) : VersionSpec {
    companion object {
        private val HYPHEN_RANGE_PATTERN = Regex("\\s+-\\s+")
        private val OPERATOR_SPACE_PATTERN = Regex("([<>=~^]+)\\s+")
        private val WHITESPACE_PATTERN = Regex("\\s+")

        fun parse(range: String): SemverRange {
            val normalizedRange = range.trim()
            // Empty text yields one group with no predicates, and all() over an empty list is
            // true, so every version matches.
            if (normalizedRange.isEmpty()) return SemverRange("", listOf(emptyList()))
            val rangeGroups = normalizedRange.split("||").map { part ->
                val part = part.trim()
                // An empty alternative, such as the middle of '1.0 || || 2.0', rejects everything
                // and so adds no matches.
                if (part.isEmpty()) listOf(::rejectEmptyAlternative)
                else {
                    val tokens = WHITESPACE_PATTERN.split(
                        part.replace(HYPHEN_RANGE_PATTERN, " - ").replace(OPERATOR_SPACE_PATTERN, "$1")
                    ).filter { it.isNotEmpty() }
                    // Example: '1.2 - 2.0' tokenizes to ['1.2', '-', '2.0'] and becomes >=1.2 plus
                    // <=2.0. The upper bound uses the prefix form because it has fewer than three
                    // parts.
                    if (tokens.size == 3 && tokens[1] == "-") listOf(toAtLeast(tokens[0]), toAtMost(tokens[2])) else tokens.map(::toPredicate)
                }
            }
            return SemverRange(normalizedRange, rangeGroups)
        }

        // The caret allows changes below the first non-zero part.
        private fun caretPredicate(values: List<Int>): (Version) -> Boolean {
            val lower = Version(values)
            val firstNonZero = values.indexOfFirst { it != 0 }
            // Example: for [0,2,3] the first non-zero part is at index 1, so upperBoundSize is 2
            // and a version must be at least 0.2.3 and start with 0.2. For [0,0] there is no
            // non-zero part, and both parts are kept.
            val upperBoundSize = (if (firstNonZero < 0) values.size else firstNonZero + 1).coerceAtMost(values.size)
            return { version -> caretRange(lower, values, upperBoundSize, version) }
        }

        private fun toAtLeast(token: String) = toPredicate(">=$token")

        private fun toAtMost(token: String) = toPredicate("<=$token")

        private fun toPredicate(token: String): (Version) -> Boolean {
            // The operator is the leading run of <, >, =, ~ and ^ characters, so a combination
            // such as '=>' falls to the else branch and rejects.
            val operator = token.takeWhile { it in "<>=~^" }
            val rawVersion = token.drop(operator.length)
            if (rawVersion.isEmpty()) return { version -> rejectMissingVersion(version) }
            val versionText = rawVersion.removePrefix("v").removePrefix("V")
            if (versionText.isEmpty()) return { version -> rejectBareV(version) }
            // '*' or 'x' alone accepts everything when there is no operator or the operator is =,
            // >=, <=, ^ or ~, while '>*' or '<x' rejects everything.
            if (versionText == "*" || versionText.equals("x", ignoreCase = true)) {
                return if (operator.isEmpty() || operator in listOf("=", ">=", "<=", "^", "~")) ::acceptAny
                else ({ version -> rejectWildcardOperator(version) })
            }
            // Prerelease and build suffixes are cut off before splitting, so '1.2.3-beta+5'
            // compares as 1.2.3.
            val segments = versionText.substringBefore('-').substringBefore('+').split('.')
            // Only parts before the first '*' or 'x' (in either case) are kept.
            val values = segments.takeWhile { it != "*" && !it.equals("x", ignoreCase = true) }
                .map {
                    // A part that is all digits but too large for Int also rejects, because
                    // toIntOrNull returns null.
                    if (it.isNotEmpty() && it.all(Char::isDigit)) it.toIntOrNull() ?: return { version -> rejectNonNumeric(version) }
                    else return { version -> rejectNonNumeric(version) }
                }
            // Example: '*.1' or 'x.2' has no numeric part before its wildcard.
            if (values.isEmpty()) return ::rejectLeadingWildcard
            // After a wildcard part only further wildcards are allowed.
            if (segments.size > values.size && segments.drop(values.size).any { it != "*" && !it.equals("x", ignoreCase = true) }) return ::rejectWildcard
            val lower = Version(values)
            // Versions with fewer than three parts or a wildcard match by prefix.
            val prefix = values.size < 3 || segments.size > values.size
            // Example: '=1.2' and '1.2.x' both match by prefix, while '=1.2.3' needs compareTo to
            // return 0.
            return when (operator) {
                "", "=" -> ({ version -> if (prefix) prefixMatch(lower, version) else equalTo(lower, version) })
                ">=" -> ({ version -> atLeast(lower, version) })
                ">" -> ({ version -> if (prefix) greaterExcludingPrefix(lower, version) else greaterThan(lower, version) })
                "<=" -> ({ version -> if (prefix) atMostOrPrefix(lower, version) else atMost(lower, version) })
                "<" -> ({ version -> lessThan(lower, version) })
                "~" -> ({ version -> tildeRange(lower, values, version) })
                "^" -> caretPredicate(values)
                else -> ::rejectUnknown
            }
        }

        private fun rejectEmptyAlternative(version: Version) = false
        private fun rejectMissingVersion(version: Version) = false
        private fun rejectBareV(version: Version) = false
        private fun acceptAny(version: Version) = true
        private fun rejectWildcardOperator(version: Version) = false
        private fun rejectNonNumeric(version: Version) = false
        private fun rejectLeadingWildcard(version: Version) = false
        private fun rejectWildcard(version: Version) = false
        private fun rejectUnknown(version: Version) = false
        private fun atLeast(lower: Version, version: Version) = version >= lower
        private fun greaterExcludingPrefix(lower: Version, version: Version) = version > lower && !version.startsWith(lower)
        private fun greaterThan(lower: Version, version: Version) = version > lower
        private fun atMostOrPrefix(lower: Version, version: Version) = version <= lower || version.startsWith(lower)
        private fun atMost(lower: Version, version: Version) = version <= lower
        private fun lessThan(lower: Version, version: Version) = version < lower
        private fun tildeRange(lower: Version, values: List<Int>, version: Version) = version >= lower && version.startsWith(Version(values.take(if (values.size >= 2) 2 else 1)))
        private fun prefixMatch(lower: Version, version: Version) = version.startsWith(lower)
        private fun equalTo(lower: Version, version: Version) = version.compareTo(lower) == 0
        private fun caretRange(lower: Version, values: List<Int>, upperBoundSize: Int, version: Version) = version >= lower && version.startsWith(Version(values.take(upperBoundSize)))
    }

    /**
     * Because parse always yields at least one group, the any() here never runs over an empty
     * list.
     */
    override fun matches(version: Version) = rangeGroups.any { it.all { predicate -> predicate(version) } }
}
