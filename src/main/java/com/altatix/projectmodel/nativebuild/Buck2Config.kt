/*
 * Reads a `.buckconfig` into cell paths, cell aliases and BUCK file basenames. `parse` runs the
 * ini grammar and collects each section's settings into an ordered map keyed by the trimmed
 * section name. It then reads the `cells`, `cell_aliases` and `buildfile` sections. A section that
 * repeats merges into one entry, and later keys overwrite earlier ones.
 */
package com.altatix.projectmodel.nativebuild

import app.detect.SyntaxNode
import app.detect.SyntaxParser

/**
 * Facts from a `.buckconfig`.
 *
 * A `.buckconfig` is INI and is read with the ini grammar. A source that fails
 * to parse yields [EMPTY].
 */
data class Buck2Config(
    /** Cell name -> repo-relative path. */
    val cells: Map<String, String>,
    /** Cell aliases. */
    val aliases: Map<String, String>,
    /** BUCK file basenames, in declaration order. */
    val buildFiles: List<String>,
) {
    /** The root cell's own name -- not always `root`. */
    val root: String get() = cells.entries.firstOrNull { it.value == "." }?.key ?: ROOT

    companion object {
        const val GRAMMAR = "ini"
        const val ROOT = "root"

        val DEFAULT_BUILD_FILES = listOf("BUCK.v2", "BUCK")
        val EMPTY = Buck2Config(mapOf(ROOT to "."), emptyMap(), DEFAULT_BUILD_FILES)

        fun parse(source: String): Buck2Config {
            // An exception from the parser becomes null here, so it also returns EMPTY.
            val tree = runCatching { SyntaxParser.parse(GRAMMAR, source) }
                .getOrNull() ?: return EMPTY

            val sections = LinkedHashMap<String, MutableMap<String, String>>()
            // Sections are looked for among all descendants, but settings are taken only from a
            // section's direct children.
            for (section in tree.rootNode().descendants()) {
                if (!section.isSection()) continue
                val name = section.findChild("section_name")?.let {
                    // Brackets and inner spaces are stripped, so `[ cells ]` gives `cells`.
                    tree.text(it).toString().trim().removePrefix("[").removeSuffix("]").trim()
                } ?: continue
                val settings = sections.getOrPut(name) { LinkedHashMap() }
                for (setting in section.children()) {
                    if (setting.type() != "setting") continue
                    val key = setting.findChild("setting_name")?.let { tree.text(it).toString().trim() }
                    // A setting with no name is skipped, and a missing value is stored as an empty
                    // string.
                    if (key.isNullOrEmpty()) continue
                    val value = setting.findChild("setting_value")
                        ?.let { tree.text(it).toString().trim() }.orEmpty()
                    settings[key] = value
                }
            }

            // Normalise a repo-relative cell path:
            // `root = .` -> ".", `cell = ./cell` -> "cell".
            fun norm(path: String) = path.trim().trimEnd('/').removePrefix("./").ifEmpty { "." }

            // For example, `root = .` and `cell = ./cell/` become "." and "cell". With no cells at
            // all, the map falls back to `root` -> ".".
            val cells = sections["cells"].orEmpty()
                .mapValues { (_, path) -> norm(path) }
                .filterKeys { it.isNotEmpty() }
                .ifEmpty { EMPTY.cells }

            // `name_v2` wins over `name`. `BUCK.v2, BUCK` yields two names, and a value with only
            // commas or blanks falls back to the defaults.
            val buildFiles = sections["buildfile"]
                ?.let { it["name_v2"] ?: it["name"] }
                ?.split(',')?.map(String::trim)?.filter(String::isNotEmpty)
                ?.ifEmpty { DEFAULT_BUILD_FILES }
                ?: DEFAULT_BUILD_FILES

            // Aliases with empty targets are dropped.
            return Buck2Config(
                cells = cells,
                aliases = sections["cell_aliases"].orEmpty().filterValues { it.isNotEmpty() },
                buildFiles = buildFiles,
            )
        }

        private fun SyntaxNode.isSection(): Boolean = type() == "section"
    }
}
