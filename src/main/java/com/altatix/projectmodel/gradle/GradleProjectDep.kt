package com.altatix.projectmodel.gradle

// A dependency on another project of the same build.
data class GradleProjectDep(
    val configuration: String,
    val line: Int,
    val raw: String, // the line exactly as written
    val path: String? = null, // ":core:domain" for project(":core:domain")
    val accessor: String? = null, // "projects.core.domain" for the generated style
    val test: Boolean = false, // true for test configurations
)
