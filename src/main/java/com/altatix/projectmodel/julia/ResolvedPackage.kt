/*
 * Holds a package name, an optional version and the names of its dependencies.
 */
package com.altatix.projectmodel.julia

data class ResolvedPackage(
    val name: String,
    val version: String?,
    val dependencies: List<String>,
)
