/*
 * Models a Gradle build script as lists of plugins, dependencies and registered tasks, and lookups
 * match plugin ids after resolving them through an alias map the caller passes in.
 */
package com.altatix.projectmodel.gradle

data class GradleScript(
    val plugins: List<GradlePlugin> = emptyList(),
    val forSubprojects: List<GradlePlugin> = emptyList(),
    val forAll: List<GradlePlugin> = emptyList(),
    val projects: List<GradleProjectDep> = emptyList(),
    val mainClass: Int? = null,
    val desktop: Int? = null,
    val application: Int? = null,
    val parsed: Boolean = true,
    val dependencies: List<GradleDependency> = emptyList(),
    val childDependencies: List<GradleDependency> = emptyList(),
    val tasks: List<RegisteredTask> = emptyList(),
    val android: GradleAndroid? = null,
) {
    /**
     * Subproject plugins come first, then all-project ones, and duplicates are kept.
     */
    val forChildren: List<GradlePlugin> get() = forSubprojects + forAll

    /**
     * The first match wins, and the result is null when no plugin resolves to id.
     */
    fun plugin(id: String, aliases: Map<String, String> = emptyMap()): GradlePlugin? =
        plugins.firstOrNull { it.resolved(aliases) == id }

    /**
     * Any one check is enough, and a null module name never matches the Spring Boot prefix.
     */
    fun runs(aliases: Map<String, String> = emptyMap()): Boolean =
        application != null || mainClass != null ||
            plugins.any { it.resolved(aliases) in RUNNING_PLUGINS } ||
            dependencies.any { it.externalModuleName?.startsWith(SPRING_BOOT) == true }

    private companion object {
        /**
         * Plugin ids that make runs() return true.
         */
        val RUNNING_PLUGINS = setOf(
            "application", "org.springframework.boot",
            "io.ktor.plugin", "io.micronaut.application", "org.jetbrains.compose",
        )

        /** Coordinate prefix of Spring Boot dependencies. */
        const val SPRING_BOOT = "org.springframework.boot:"
    }
}
