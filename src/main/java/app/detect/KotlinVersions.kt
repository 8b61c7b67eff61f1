package app.detect

import com.altatix.client.response.LevelOptionResponse

/**
 * Version introspection for the Kotlin tray's dropdowns.
 */
object KotlinVersions {
    /**
     * The dropdown for the Kotlin language version: 2.0 up to at least 2.4,
     * or one past the minor of the Kotlin version [kotlinVersion]. Rows up to one
     * past that minor are marked available; without a 2.x [kotlinVersion] no row is
     * marked and none has a hint.
     */
    fun kotlinLevelOptions(kotlinVersion: String?): List<LevelOptionResponse> {
        // "2.1.0" gives minor 1. "1.9.24", "2" or null give no minor.
        val minor = kotlinVersion?.split('.')
            ?.takeIf { it.firstOrNull() == "2" }
            ?.getOrNull(1)
            ?.toIntOrNull()
        // Minor 1 gives rows 2.0..2.4, with 2.0 to 2.2 available. Minor 6 gives rows up to 2.7.
        val top = maxOf(minor?.plus(1) ?: 0, 4)
        return (0..top).map { n ->
            LevelOptionResponse(
                value = "2.$n",
                label = "Kotlin 2.$n",
                supported = minor?.let { n <= it + 1 },
                description = when {
                    // supported is then null, not false.
                    minor == null -> null
                    // Hints quote the whole [kotlinVersion], as in "Kotlin 2.1.0 compiles it".
                    n <= minor -> "Kotlin $kotlinVersion compiles it"
                    n == minor + 1 -> "Experimental in Kotlin $kotlinVersion"
                    else -> "Needs a Kotlin newer than $kotlinVersion"
                },
            )
        }
    }

    /**
     * The dropdown for the JVM target, over the JDK majors [levels]: the Java
     * target rows with jvmTarget spellings as values and "JVM" labels.
     */
    fun jvmLevelOptions(levels: List<Int>): List<LevelOptionResponse> =
        JdkVersions.jdkLevelOptions(levels, false) { if (it == 8) "1.8" else "$it" }
            .map { row -> row.copy(label = "JVM ${row.value}") }

    /** "1.8" for any spelling of Java 8; every other target unchanged. */
    fun normalizeJvmTarget(target: String): String =
        if (JdkVersions.parseJvmTarget(target) == 8) "1.8" else target
}
