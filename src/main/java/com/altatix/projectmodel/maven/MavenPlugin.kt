package com.altatix.projectmodel.maven

/** One plugin a pom names: its coordinates, `<version>` and line, the last two null when absent. */
data class MavenPlugin(
    val groupId: String,
    val artifactId: String,
    val version: String?,
    val line: Int?,
)
