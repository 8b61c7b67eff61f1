package com.altatix.projectmodel.usage

/** Parses a `.tool-versions` file: `<tool> <version> [<version> ...]` per line, `#` comments. */
object ToolVersionsFile {
    data class Entry(
        val tool: String,
        val versions: List<String>,
        /** 1-based line of the entry. */
        val line: Int,
    )

    fun parseEntries(text: String): List<Entry> =
        text.lines()
            .mapIndexedNotNull { index, raw ->
                val words = raw.substringBefore('#').split(' ', '\t').filter { it.isNotEmpty() }
                /**
                 * Blank, comment-only or version-less lines are dropped, so `versions` is never
                 * empty.
                 */
                if (words.size >= 2) Entry(words.first(), words.drop(1), index + 1) else null
            }
}
