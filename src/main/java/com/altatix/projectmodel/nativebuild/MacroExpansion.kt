package com.altatix.projectmodel.nativebuild

/**
 * The result of expanding a macro: the [original] text, its [expanded] form, the
 * [compiler] used, if known, and an [error] message, if any.
 */
public data class MacroExpansion(
    val original: String,
    val expanded: String,
    val compiler: String? = null,
    val error: String? = null,
)
