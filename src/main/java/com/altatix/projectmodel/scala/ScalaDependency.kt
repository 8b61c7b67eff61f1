package com.altatix.projectmodel.scala

/**
 * A single dependency declaration.
 *
 * [configuration] carries the scope marker when present, otherwise it is `null`.
 */
data class ScalaDependency(
    val organization: String,
    val name: String,
    val version: String?,
    /** Whether the dependency is a cross-versioned artifact. */
    val cross: Boolean,
    /** Configuration marker, or null. */
    val configuration: String?,
    val line: Int,
) {
    /** The `org:name` coordinate. */
    val coordinates: String get() = "$organization:$name"
}
