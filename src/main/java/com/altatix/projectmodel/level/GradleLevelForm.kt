package com.altatix.projectmodel.level

/**
 * The ways a Gradle build script writes a level: the property or function
 * [names], the calls and types the value may pass through ([passes]), and an
 * optional segment the name is reached through ([after]).
 */
enum class GradleLevelForm(val names: Set<String>, val passes: Set<String>, val after: String? = null) {

    /**
     * The value may pass through `of` or `set`, as in `JavaLanguageVersion.of(17)`.
     */
    TOOLCHAIN(
        setOf("jvmToolchain", "JavaLanguageVersion"),
        setOf("of", "set"),
    ),

    /**
     * `release` counts only when it is reached through the `options` segment.
     */
    RELEASE(
        setOf("release"),
        setOf("set"),
        after = "options",
    ),

    COMPATIBILITY(
        setOf("sourceCompatibility", "targetCompatibility"),
        setOf("set", "JavaVersion", "toVersion"),
    ),

    JVM_TARGET(
        setOf("jvmTarget"),
        setOf("set", "JvmTarget", "fromTarget"),
    ),

    LANGUAGE(
        setOf("languageVersion"),
        setOf("set", "KotlinVersion", "fromVersion"),
    ),

    API(
        setOf("apiVersion"),
        setOf("set", "KotlinVersion", "fromVersion"),
    ),
}
