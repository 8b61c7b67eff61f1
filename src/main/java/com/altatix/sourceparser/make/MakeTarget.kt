package com.altatix.sourceparser.make

/**
 * One target of a Makefile rule: its [name] and the lines of its [recipe], each as written
 * (a leading `@`, `-` or `+` kept).
 */
data class MakeTarget(
    val name: String,
    val recipe: List<String>,
)
