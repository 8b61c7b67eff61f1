package com.altatix.projectmodel.go

/**
 * A `//go:generate` directive found in a source file.
 *
 * @param line line of the directive comment.
 * @param program tool name the directive invokes.
 * @param command directive command text.
 * @param output output path, or null.
 */
data class GoGenerateMark(
    val line: Int,
    val program: String,
    val command: String,
    val output: String?,
)
