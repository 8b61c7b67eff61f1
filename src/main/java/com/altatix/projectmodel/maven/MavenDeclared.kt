package com.altatix.projectmodel.maven

/**
 * One `<dependency>` of a pom, as declared: [version] and [line] are null when absent, [scope]
 * defaults to `compile`.
 */
data class MavenDeclared(
    val groupId: String,
    val artifactId: String,
    val version: String?,
    val scope: String,
    val optional: Boolean,
    val line: Int?,
) {
    /** The `group:artifact` coordinate. */
    val name: String get() = "$groupId:$artifactId"
}
