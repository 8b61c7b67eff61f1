package com.altatix.projectmodel.go

/**
 * The build constraint result for one file: whether the constraints keep it in the build, the
 * //go:build expression if one is written, the custom tags it references, and an optional reason.
 */
public data class GoConstraintEval(
    val included: Boolean,
    val expression: String? = null,
    val customTags: List<String> = emptyList(),
    val reason: String? = null,
)
