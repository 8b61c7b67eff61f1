package com.altatix.projectmodel.ruby

/**
 * One `gem` declaration at `line`; `groups` joins the enclosing group blocks with inline
 * `group:`/`groups:` options, without duplicates.
 */
data class GemfileGem(
    val name: String,
    /** Each version constraint given inline, e.g. `["~> 7.1", "< 8"]`. */
    val requirements: List<String>,
    /** The `group`s the gem is declared in (empty for top-level). */
    val groups: List<String>,
    val line: Int,
    /** True when sourced from a local or VCS location. */
    val local: Boolean = false,
) {
    /** The inline constraints joined, e.g. `"~> 7.1, < 8"`, or null when unconstrained. */
    val requirement: String? get() = requirements.joinToString(", ").ifEmpty { null }
}
