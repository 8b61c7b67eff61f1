package com.altatix.projectmodel.lua

/**
 * One entry of a rockspec `dependencies` (or `test_dependencies`) table, e.g.
 * `"penlight >= 1.9.2"` → `RockDependency("penlight", ">= 1.9.2", line, test=false)`.
 */
data class RockDependency(
    val name: String,
    val constraint: String?,
    val line: Int,
    val test: Boolean,
) {
    /**
     * An input that starts with an operator, such as `">= 1.0"`, yields an empty name and returns
     * null.
     */
    companion object {
        /** Splits a dependency string into its artifact [name] and optional version [constraint]. */
        fun parseDependency(source: String, line: Int, test: Boolean): RockDependency? {
            val trimmed = source.trim()
            if (trimmed.isEmpty()) return null
            // Splits at the first space or operator character, so `"lua>=5.1"` gives name `lua`
            // and constraint `>=5.1`.
            val split = trimmed.indexOfFirst { it.isWhitespace() || it in "<>=~!" }
            val name = if (split < 0) trimmed else trimmed.substring(0, split)
            if (name.isEmpty()) return null
            val constraint = if (split < 0) null else trimmed.substring(split).trim().ifEmpty { null }
            return RockDependency(name, constraint, line, test)
        }
    }
}
