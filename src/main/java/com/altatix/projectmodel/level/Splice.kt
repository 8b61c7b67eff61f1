package com.altatix.projectmodel.level

import java.io.ByteArrayOutputStream

/**
 * Replaces the bytes from start (inclusive) to end (exclusive) of UTF-8 text with text; start
 * equal to end is a pure insertion.
 */
data class Splice(val start: Int, val end: Int, val text: String) {
    companion object {
        /**
         * Splices [splices] into [text], which must be UTF-8.
         * Bytes with indexes before a start index, or after the most recent end index, are not affected.
         * Splices are sorted by start index before applying, so they must not overlap.
         */
        fun spliceText(text: String, splices: List<Splice>): String {
            // Offsets are byte offsets, so the text is worked on as UTF-8 bytes rather than chars.
            val textBytes = text.toByteArray()
            // The sort is stable, so insertions at the same offset keep their list order.
            val sortedSplices = splices.sortedWith(compareBy(Splice::start, Splice::end))
            var index = 0
            // Only an initial capacity; the stream grows when replacements take more bytes than
            // chars.
            val result = ByteArrayOutputStream(textBytes.size + splices.sumOf { it.text.length })
            for (splice in sortedSplices) {
                // After sorting, a start before the previous end means two splices overlap; this
                // throws IllegalArgumentException.
                require(splice.start >= index && splice.end >= splice.start && splice.end <= textBytes.size) {
                    "Splices overlap or fall outside the text"
                }
                result.write(textBytes, index, splice.start - index)
                result.write(splice.text.toByteArray())
                index = splice.end
            }
            result.write(textBytes, index, textBytes.size - index)
            return result.toString(Charsets.UTF_8)
        }
    }
}
