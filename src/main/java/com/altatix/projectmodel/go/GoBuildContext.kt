package com.altatix.projectmodel.go

/**
 * The platform a build is resolved for: goos and goarch, the custom build `tags`, whether cgo is
 * enabled (`cgoEnabled`, like CGO_ENABLED), and `goMinorVersion`, the minor Go language version
 * (default 1.24).
 */
public data class GoBuildContext(
    val goos: String,
    val goarch: String,
    val tags: Set<String> = emptySet(),
    val cgoEnabled: Boolean = true,
    val goMinorVersion: Int = 24,
)
