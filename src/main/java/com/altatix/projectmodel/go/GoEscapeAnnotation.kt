package com.altatix.projectmodel.go

/** One compiler annotation at a source position, with its kind and message. */
public data class GoEscapeAnnotation(
    val file: String,
    val line: Int,
    val column: Int,
    val kind: String,
    val message: String,
)
