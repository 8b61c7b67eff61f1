package com.altatix.projectmodel.gradle

/**
 * Only configuration and line are required; coordinate, accessor, project and unread may be set in
 * any mix.
 */
data class GradleDependency(
    val configuration: String, // verbatim: implementation / testImplementation / ...
    val line: Int,
    val coordinate: String? = null, // "group:artifact" when expressible, else null
    val version: String? = null, // literal version, if any
    val accessor: String? = null, // version-catalog reference, e.g. "libs.ktor.client.core"
    val unread: String? = null, // the line verbatim when it could not be read
    val project: String? = null, // ":core:domain" for project(...) deps
)
