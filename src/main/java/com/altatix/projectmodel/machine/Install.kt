package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version

/**
 * One install of a runtime found on this machine: its [home] directory and [program] path, the
 * [version] it reports and the [source] it was found through.
 */
data class Install(
    val kind: String,
    val version: Version?,
    val home: String,
    val program: String,
    val source: String,
    val vendor: String? = null,
    val preRelease: Boolean = false,
    val own: Boolean = false,
)
