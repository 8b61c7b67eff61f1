package app.detect

/**
 * Plain-text line bookkeeping: line bounds in raw bytes, the indent of a
 * line, and the indent unit a text already uses (tabs or spaces, and how
 * many of them).
 */
object TextLines {
    /** Start of the line containing [index]. */
    fun lineStart(bytes: ByteArray, index: Int): Int {
        // An index at a newline belongs to the line that newline ends, because the scan tests the
        // byte before i. An index past the end is clamped to the text length.
        var i = index.coerceIn(0, bytes.size)
        while (i > 0 && bytes[i - 1] != '\n'.code.toByte()) i--
        return i
    }

    /** Index just past the newline ending the line containing [index], or the end of [bytes]. */
    fun lineEnd(bytes: ByteArray, index: Int): Int {
        // An index on a newline returns the position just after it. Otherwise the scan runs to the
        // next newline.
        var i = index.coerceIn(0, bytes.size)
        while (i < bytes.size && bytes[i] != '\n'.code.toByte()) i++
        return if (i < bytes.size) i + 1 else i
    }

    /** The leading whitespace of the line at [index], as a string. */
    fun indentAt(bytes: ByteArray, index: Int): String {
        val start = lineStart(bytes, index)
        var i = start
        // Only spaces and tabs count. Both are single bytes, so the slice never splits a
        // character.
        while (i < bytes.size && (bytes[i] == ' '.code.toByte() || bytes[i] == '\t'.code.toByte())) i++
        return String(bytes, start, i - start)
    }

    /**
     * The text's indent unit: a tab when the first indented line starts with
     * one, else the shallowest all-space indent, else [fallback].
     */
    fun commonIndent(text: String, fallback: String = "    "): String {
        val indents = text.lineSequence()
            .filter { it.isNotBlank() }
            .map { line -> line.takeWhile { it == ' ' || it == '\t' } }
            .filter { it.isNotEmpty() }
            .toList()
        // Only the first indented line decides on tabs. A mixed indent like " \t" is neither tab
        // nor all-space, so it is ignored.
        if (indents.firstOrNull()?.startsWith('\t') == true) return "\t"
        // Indents "    " and "  " give "  ".
        return indents.filter { s -> s.all { it == ' ' } }.minByOrNull { it.length } ?: fallback
    }

    fun ensureTrailingNewline(text: String): String =
        if (text.isNotEmpty() && !text.endsWith('\n')) "$text\n" else text
}
