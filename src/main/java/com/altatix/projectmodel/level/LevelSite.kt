package com.altatix.projectmodel.level

/** Location of a string value in a config file, with the text to wrap a replacement value in. */
data class LevelSite(
    val start: Int, // Byte offset of the start of the range
    val end: Int, // Byte offset of the end of the range
    val value: String,
    val line: Int,
    val prefix: String = "", // String to prepend to the new value
    val suffix: String = "", // String to append to the new value
) {
    /** Returns a [Splice] that inserts [value] instead of the value that is there now. */
    fun splice(value: String): Splice = Splice(start, end, prefix + value + suffix)
}
