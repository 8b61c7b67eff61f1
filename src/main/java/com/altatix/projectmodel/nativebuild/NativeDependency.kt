package com.altatix.projectmodel.nativebuild

/**
 * One dependency a native build consumes, with an optional detail and the file and line it was
 * declared at.
 */
data class NativeDependency(
    val name: String,
    val detail: String?,
    val file: String,
    val line: Int?,
)
