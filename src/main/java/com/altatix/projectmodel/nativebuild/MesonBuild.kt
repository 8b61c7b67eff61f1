package com.altatix.projectmodel.nativebuild

/**
 * A Meson build: its name, path and when it was last updated.
 */
data class MesonBuild(val name: String, val path: String, val updated: Long)
