package com.altatix.process

/**
 * A program to run: the [command] line (program first), and whether its stderr is merged into
 * the output ([mergeStderr]); otherwise stderr is dropped.
 */
data class ProcessSpec(
    val command: List<String>,
    val mergeStderr: Boolean = false,
)
