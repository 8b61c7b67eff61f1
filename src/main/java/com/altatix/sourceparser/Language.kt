package com.altatix.sourceparser

/** The script languages whose configs are read, each with its grammar id. */
enum class Language(val id: String) {
    TYPESCRIPT("typescript"),
    JAVASCRIPT("javascript"),
    TSX("tsx");

    companion object {
        /** The language whose id or name is [name], else the one whose id [fallback] gives for it. */
        fun forName(name: String, fallback: (String) -> String): Language? =
            entries.firstOrNull { it.id.equals(name, true) || it.name.equals(name, true) }
                ?: entries.firstOrNull { it.id == fallback(name) }
    }
}
