package com.altatix.projectmodel.go

/** Build parameters the caller may override; null means not overridden. */
public data class GoBuildOptions(
    val goos: String? = null,
    val goarch: String? = null,
    val tags: List<String> = emptyList(),
    val cgoEnabled: Boolean? = null,
)
