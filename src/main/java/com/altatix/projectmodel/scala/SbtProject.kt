/*
 * Holds one sbt project's settings, referring to other projects by id in dependsOn and aggregate.
 */
package com.altatix.projectmodel.scala

/**
 * One sbt project.
 */
data class SbtProject(
    val id: String,
    val dir: String,
    val name: String?,
    val scalaVersion: String?,
    val libraries: List<ScalaDependency>,
    val dependsOn: List<String>,
    val aggregate: List<String>,
    val line: Int?
) {
    /**
     * Builds a project with id root, an empty dir and no line.
     */
    companion object {
        /** A root project with no settings. */
        fun rootProject() = SbtProject("root", "", null, null, emptyList(), emptyList(), emptyList(), null)
    }
}
