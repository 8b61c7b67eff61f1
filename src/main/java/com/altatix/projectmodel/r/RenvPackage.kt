package com.altatix.projectmodel.r

/**
 * One package entry; only the name is always set, the other fields may be null or empty.
 */
data class RenvPackage(
    /** The package name. */
    val name: String,
    /** The recorded version, or null when absent. */
    val version: String?,
    /** The recorded source, or null. */
    val source: String?,
    /** The declared dependencies, possibly empty. */
    val requirements: List<String>,
)
