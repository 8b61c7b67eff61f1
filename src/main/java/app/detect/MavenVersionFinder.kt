package app.detect

/**
 * Reads `key=value` text: `.properties` files (Gradle and Maven wrapper properties, gradle.properties,
 * `.sdkmanrc`) and a JDK's `release` file.
 */
object MavenVersionFinder {
    /**
     * The value of [key] in properties [text], trimmed; `=` or `:` separates key and value, `#` and
     * `!` start comments. A repeated key keeps its last value, as java.util.Properties does.
     */
    fun propertyValue(text: String, key: String): String? = entry(text, key)?.second

    /** The 1-based line of the entry [propertyValue] reads, or null. */
    fun propertyLine(text: String, key: String): Int? = entry(text, key)?.first

    /** A `release` file's value of [key] without its quotes: `JAVA_VERSION="21.0.2"` gives 21.0.2. */
    fun releaseValue(text: String, key: String): String? = propertyValue(text, key)?.removeSurrounding("\"")

    /**
     * The version that follows [prefix] in a distribution file name:
     * `.../gradle-8.5-bin.zip` with "gradle-" gives 8.5.
     */
    fun versionAfter(text: String, prefix: String): String? =
        Regex(Regex.escape(prefix) + """(\d[^\s/]*?)(?:-bin|-all)?\.zip""").find(text)?.groupValues?.get(1)

    private fun entry(text: String, key: String): Pair<Int, String>? =
        text.lines().withIndex().mapNotNull { (index, line) ->
            val trimmed = line.trim()
            val separator = trimmed.indexOfFirst { it == '=' || it == ':' }
            if (separator < 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) return@mapNotNull null
            if (trimmed.substring(0, separator).trim() != key) return@mapNotNull null
            index + 1 to trimmed.substring(separator + 1).trim()
        }.lastOrNull()
}
