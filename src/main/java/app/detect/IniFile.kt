/*
 * Parses INI-style text such as setup.cfg into insertion-ordered maps, one per section, from
 * lowercased keys to values. It also records the 1-based line where each section header first
 * appears. Indented lines that follow a key are treated as continuations and appended to that
 * key's value with newlines. getValue lowercases the key it is given, but section names are
 * matched exactly as written.
 */
package app.detect

internal class IniFile(
    val sections: Map<String, Map<String, String>>,
    val sectionLines: Map<String, Int>,
) {

    fun getValue(section: String, key: String): String? = sections[section]?.get(key.lowercase())

    companion object {
        fun parse(text: String): IniFile {
            val sections = linkedMapOf<String, MutableMap<String, String>>()
            val sectionLines = linkedMapOf<String, Int>()
            var current: MutableMap<String, String>? = null
            var currentKey: String? = null

            text.removePrefix("\uFEFF").lineSequence().forEachIndexed { index, raw ->
                val line = raw.trimEnd()
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) return@forEachIndexed

                val values = current
                val key = currentKey
                // The line starts with whitespace and a key is open, so it is a continuation. Its
                // trimmed text is appended to that key's value after a newline.
                if (line.first().isWhitespace() && values != null && key != null) {
                    values[key] = listOfNotNull(values[key], trimmed).joinToString("\n").trim()
                    return@forEachIndexed
                }

                // Text after # or ; is cut off only to detect a section header; key values keep
                // any inline text.
                val withoutComment = trimmed.substringBefore('#').substringBefore(';').trimEnd()
                if (withoutComment.startsWith("[") && withoutComment.endsWith("]")) {
                    val section = withoutComment.substring(1, withoutComment.length - 1).trim()
                    current = sections.getOrPut(section) { linkedMapOf() }
                    // A repeated header merges into the same map, and putIfAbsent keeps the line
                    // number of the first occurrence.
                    sectionLines.putIfAbsent(section, index + 1)
                    currentKey = null
                    return@forEachIndexed
                }

                val separator = trimmed.indexOfFirst { it == '=' || it == ':' }
                // A separator at index 0 has no key, and key lines before any header have no
                // section, so both are dropped. Clearing currentKey stops later indented lines
                // from being appended to the previous key.
                if (separator > 0 && values != null) {
                    val parsedKey = trimmed.substring(0, separator).trim().lowercase()
                    currentKey = parsedKey
                    values[parsedKey] = trimmed.substring(separator + 1).trim()
                } else {
                    currentKey = null
                }
            }

            return IniFile(sections, sectionLines)
        }
    }
}
