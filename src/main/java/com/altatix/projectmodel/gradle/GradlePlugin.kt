package com.altatix.projectmodel.gradle

data class GradlePlugin(
    val id: String, // plugin id, or alias key when alias is true
    val line: Int,
    val alias: Boolean = false, // true when it came through alias(libs.plugins.x)
) {
    /**
     * Non-alias ids are returned unchanged, so aliases is only read for alias plugins.
     */
    fun resolved(aliases: Map<String, String>): String? = if (alias) {
        // Exact key first; otherwise the first key equal ignoring case, in map order; null if none
        // match.
        aliases[id] ?: aliases.entries.firstOrNull { it.key.equals(id, ignoreCase = true) }?.value
    } else {
        id
    }
}
