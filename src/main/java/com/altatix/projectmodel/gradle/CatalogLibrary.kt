package com.altatix.projectmodel.gradle

/**
 * Module with optional version; data-class equality compares both fields.
 */
data class CatalogLibrary(
    val module: String, // "io.ktor:ktor-client-core"
    val version: String? // null when no version is given
)
