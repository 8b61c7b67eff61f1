package com.altatix.projectmodel.nativebuild

/**
 * A Meson test and the suites it belongs to.
 */
data class MesonTest(val name: String, val suites: List<String>)
