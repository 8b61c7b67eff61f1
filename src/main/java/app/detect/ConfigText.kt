package app.detect

/** Reads the flat `key = value` lines of a config file without sections, such as `pyvenv.cfg`. */
object ConfigText {
    /** The trimmed value of the first line that sets [key], or null when no line does. */
    fun value(text: String, key: String): String? =
        text.lineSequence()
            .map { it.split('=', limit = 2) }
            .firstOrNull { it.size == 2 && it[0].trim() == key }
            ?.get(1)?.trim()
}
