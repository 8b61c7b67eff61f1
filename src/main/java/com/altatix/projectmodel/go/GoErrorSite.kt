package com.altatix.projectmodel.go

/** Sentinel error, custom error type, error wrap, or error check. */
public data class GoErrorSite(
    val kind: String,
    val line: Int,
    val name: String,
    val detail: String,
    /** True when the item is worth surfacing as a warning. */
    val warning: Boolean = false,
)
