package com.altatix.projectmodel.gradle

/**
 * Only configuration and position are required; externalModuleName, versionCatalogAlias, projectPath
 * and unsolvedReference may be set in any mix.
 */
data class GradleDependency(
    val configuration: String, // verbatim: implementation / testImplementation / ...
    val position: Int,
    val externalModuleName: String? = null, // "group:artifact" when expressible, else null
    val externalModuleVersion: String? = null, // literal version, if any
    val versionCatalogAlias: String? = null, // version-catalog reference, e.g. "libs.ktor.client.core"
    val unsolvedReference: String? = null, // the line verbatim when it could not be read
    val projectPath: String? = null, // ":core:domain" for project(...) deps
)
