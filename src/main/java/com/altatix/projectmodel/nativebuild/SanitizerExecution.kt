package com.altatix.projectmodel.nativebuild

/** A recorded sanitizer run: its build directory, command, exit code and output. */
data class SanitizerExecution(
    val sanitizer: SanitizerKind,
    val buildDir: String,
    val command: String,
    val exitCode: Int,
    val output: String,
)
