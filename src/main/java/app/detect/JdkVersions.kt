package app.detect

import com.altatix.client.response.LevelOptionResponse

/**
 * Installed-JDK introspection for the Java/Kotlin target-level dropdowns.
 */
object JdkVersions {
    /**
     * Every installed JDK major version, newest first, without duplicates.
     */
    suspend fun installedJdkVersions(ctx: LevelContext): List<Int> {
        // JDKs without a version are dropped. Duplicates go before sorting, so [17, 11, 17] gives
        // [17, 11].
        val versions = ctx.source.findInstalls("jdk").mapNotNull { it.version?.major }.distinct()
        return versions.sortedDescending()
    }

    /**
     * Java target / Kotlin jvmTarget dropdown rows for Java 8 up to at least
     * 27 (or the newest of [levels]). With [installedOnly] a row is available
     * only when exactly that JDK is in [levels]; otherwise when any JDK in
     * [levels] is at least that version. [valueOf] renders a level.
     */
    fun jdkLevelOptions(
        levels: List<Int>,
        installedOnly: Boolean,
        valueOf: (Int) -> String = Int::toString,
    ): List<LevelOptionResponse> {
        // Levels [11, 30] give rows 8..30. An empty list still gives rows 8..27.
        val top = maxOf(27, levels.maxOrNull() ?: 0)
        return (8..top).map { level ->
            // Without installedOnly: the oldest JDK at or above the level.
            val installed = when {
                // With levels [11, 17], row 12 maps to 17 and row 8 to 11, while row 18 has no
                // JDK.
                installedOnly -> levels.firstOrNull { it == level }
                else -> levels.filter { it >= level }.minOrNull()
            }
            val hint = when {
                installed != null && installedOnly -> "JDK $level is installed"
                installed != null -> "JDK $installed compiles for it"
                installedOnly -> "No JDK $level is installed"
                else -> "Needs JDK $level or newer"
            }
            // [valueOf] supplies the row's value. The shown label is always "Java N".
            LevelOptionResponse(valueOf(level), "Java $level", installed != null, hint)
        }
    }

    /**
     * The major version of a Java target / Kotlin jvmTarget literal, in any
     * of its spellings: "17", "VERSION_17", "1.8", "JVM_1_8".
     */
    fun parseJvmTarget(target: String): Int? {
        // "JVM_1_8" becomes "1.8", then 8. "VERSION_17" becomes "17".
        val spelling = target.removePrefix("VERSION_")
            .removePrefix("JVM_")
            .replace('_', '.')
            .removePrefix("\"")
            .removeSuffix("\"")
        return when {
            // The legacy "1.x" spelling maps to x, so "1.8" gives 8. Results outside 1..99 become
            // null.
            spelling.startsWith("1.") -> spelling.removePrefix("1.").toIntOrNull()
            else -> spelling.toIntOrNull()
        }?.takeIf { it in 1..99 }
    }
}
