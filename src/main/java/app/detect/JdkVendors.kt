package app.detect

import java.util.Locale

object JdkVendors {
    /**
     * Resolves the vendor's display name from the `release` file, falling back to the tokens of
     * the installation directory's name.
     */
    fun resolveVendor(release: String?, name: String): String? {
        // This is checked before IMPLEMENTOR, so a `release` mentioning GRAALVM_VERSION is
        // labelled GraalVM whatever its implementor.
        if (release?.contains("GRAALVM_VERSION") == true) return "GraalVM"

        // The first key contained in IMPLEMENTOR wins, case-insensitively. An unknown implementor
        // is returned verbatim, and the name is then never consulted.
        release?.let { MavenVersionFinder.releaseValue(it, "IMPLEMENTOR") }?.let { implementor ->
            return IMPLEMENTOR_NAMES.entries.firstOrNull { implementor.contains(it.key, ignoreCase = true) }
                ?.value ?: implementor
        }

        // The name is used only when there is no `release` or it has no IMPLEMENTOR. For example,
        // `amazon-corretto-17` yields Corretto from its `corretto` token.
        return vendorFromName(name)
    }

    /**
     * The vendor named by the first lower-case letter token of [name] that is a known alias, or
     * that starts with a known alias of at least four letters.
     */
    fun vendorFromName(name: String): String? =
        name.lowercase(Locale.ROOT)
            .split(Regex("[^a-z]+"))
            .filter { it.isNotEmpty() }
            .firstNotNullOfOrNull { token ->
                DISTRO_NAMES[token]
                    ?: DISTRO_NAMES.entries.firstOrNull { token.startsWith(it.key) && it.key.length >= 4 }?.value
            }

    // Substrings of the `release` file's IMPLEMENTOR, in the order they are tried, and their labels.
    private val IMPLEMENTOR_NAMES = linkedMapOf(
        "Adoptium" to "Temurin",
        "AdoptOpenJDK" to "AdoptOpenJDK",
        "Amazon" to "Corretto",
        "Azul" to "Zulu",
        "BellSoft" to "Liberica",
        "Microsoft" to "Microsoft",
        "SAP" to "SapMachine",
        "JetBrains" to "JetBrains Runtime",
        "Homebrew" to "OpenJDK",
        "Tencent" to "Kona",
        "IBM" to "Semeru",
        "Eclipse OpenJ9" to "Semeru",
        "Oracle" to "Oracle",
    )

    // Distribution aliases found in installation-directory names, and their labels.
    private val DISTRO_NAMES = mapOf(
        "tem" to "Temurin",
        "temurin" to "Temurin",
        "adoptopenjdk" to "AdoptOpenJDK",
        "amzn" to "Corretto",
        "corretto" to "Corretto",
        "zulu" to "Zulu",
        "librca" to "Liberica",
        "liberica" to "Liberica",
        "ms" to "Microsoft",
        "microsoft" to "Microsoft",
        "sapmchn" to "SapMachine",
        "sapmachine" to "SapMachine",
        "jbr" to "JetBrains Runtime",
        "graal" to "GraalVM",
        "graalce" to "GraalVM",
        "graalvm" to "GraalVM",
        "oracle" to "Oracle",
        "kona" to "Kona",
        "sem" to "Semeru",
        "semeru" to "Semeru",
        "open" to "OpenJDK",
        "openjdk" to "OpenJDK",
    )
}
