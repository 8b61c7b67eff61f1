package com.altatix.projectmodel.dotnet

/**
 * A launch profile: its name, an optional URL and an optional line number.
 */
data class LaunchProfile(
    val name: String,
    val url: String?,
    val line: Int?,
)
