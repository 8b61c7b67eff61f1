/*
 * Turns a comma-separated list of comparison tokens into one predicate per token, and a version
 * matches only when every predicate holds. Empty input, malformed tokens, misplaced wildcards and
 * unknown operators become predicates that always return false, so a bad clause rejects every
 * version instead of throwing. Instances come only from parse in the companion, and matches just
 * runs the stored predicates.
 */
package app.detect

import com.altatix.projectmodel.version.Version

class ClauseSpec private constructor(override val text: String, private val predicates: List<(Version) -> Boolean>) : VersionSpec {
    override fun matches(version: Version): Boolean = predicates.all { it(version) }

    companion object ClauseParser {
        /**
         * Accepts an optional epoch such as "2!", a dotted numeric release captured in group 1,
         * optional pre-release, post or dev suffixes, and an optional "+local" label. Only group 1
         * reaches Version.parse, so "2!1.2rc1+x" targets 1.2.
         */
        private val VERSION_PATTERN_REGEX =
            "^(?:\\d+!)?(\\d+(?:\\.\\d+)*)(?:(?:a|b|rc|alpha|beta|c|pre|preview|\\.post|\\.dev)\\d*)*(?:\\+[A-Za-z0-9._-]+)?$".toRegex(
                RegexOption.IGNORE_CASE,
            )

        fun parse(raw: String): ClauseSpec {
            val tokens =
                raw
                    .trim()
                    .split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }

            if (tokens.isEmpty()) {
                // all() over an empty list would accept everything, so an empty or comma-only
                // string is given one always-false predicate and matches nothing.
                return ClauseSpec(raw.trim(), listOf<(Version) -> Boolean>({ false }))
            }

            val predicates =
                tokens.map<String, (Version) -> Boolean> { token ->
                    val operator = token.takeWhile { it in "<>=!~" }
                    var patternSegment = token.drop(operator.length).trim()
                    if (patternSegment.isEmpty()) return@map { false }

                    // "===" compares the candidate's toString text with the pattern character for
                    // character, with no numeric parsing, and a wildcard suffix is refused.
                    if (operator == "===") {
                        return@map if (patternSegment.endsWith(".*")) {
                            { false }
                        } else {
                            { version -> matchesExactText(patternSegment, version) }
                        }
                    }

                    val hasWildcardSuffix = patternSegment.endsWith(".*")
                    val allowsWildcard = operator == "==" || operator == "!="
                    // Only "==" and "!=" take a trailing ".*", so ">=1.*" never matches. For the
                    // other two operators the suffix is stripped and prefix matching is used.
                    if (hasWildcardSuffix && !allowsWildcard) {
                        return@map { false }
                    }
                    if (hasWildcardSuffix) {
                        patternSegment = patternSegment.removeSuffix(".*")
                    }

                    // A pattern the regex rejects, or a release Version.parse cannot read, yields
                    // an always-false predicate rather than an exception.
                    val pattern = VERSION_PATTERN_REGEX.matchEntire(patternSegment) ?: return@map { false }
                    val target = Version.parse(pattern.groupValues[1]) ?: return@map { false }

                    when (operator) {
                        ">=" -> { version -> atLeast(target, version) }
                        ">" -> { version -> greaterThan(target, version) }
                        "<=" -> { version -> atMost(target, version) }
                        "<" -> { version -> lessThan(target, version) }
                        "==" ->
                            if (hasWildcardSuffix) {
                                { version -> startsWithVersion(target, version) }
                            } else {
                                { version -> equalTo(target, version) }
                            }
                        "!=" ->
                            if (hasWildcardSuffix) {
                                { version -> notStartsWith(target, version) }
                            } else {
                                { version -> notEqualTo(target, version) }
                            }
                        "~=" ->
                            if (target.parts.size < 2) {
                                { false }
                            } else {
                                { version -> compatibleWith(target, version) }
                            }
                        else -> { _ -> false }
                    }
                }

            return ClauseSpec(raw.trim(), predicates)
        }

        private fun atLeast(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate >= bound

        private fun greaterThan(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate > bound

        private fun atMost(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate <= bound

        private fun lessThan(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate < bound

        private fun startsWithVersion(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate.startsWith(bound)

        private fun equalTo(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate.compareTo(bound) == 0

        private fun notStartsWith(
            bound: Version,
            candidate: Version,
        ): Boolean = !candidate.startsWith(bound)

        private fun notEqualTo(
            bound: Version,
            candidate: Version,
        ): Boolean = candidate.compareTo(bound) != 0

        private fun compatibleWith(
            bound: Version,
            candidate: Version,
        ): Boolean {
            // For "~=1.4.5" the prefix is 1.4, so 1.4.9 passes both checks, while 1.5.0 fails
            // startsWith and 1.4.4 fails the lower bound.
            val prefixParts = bound.parts.dropLast(1)
            val prefix = Version(prefixParts)
            return candidate >= bound && candidate.startsWith(prefix)
        }

        private fun matchesExactText(
            expected: String,
            candidate: Version,
        ): Boolean = candidate.toString() == expected
    }
}
