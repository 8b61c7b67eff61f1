package com.altatix.projectmodel.nativebuild

/**
 * The steps of one sanitizer build staged into [buildDir], each step an argument list.
 */
data class SanitizerRunPlan(
    val sanitizer: SanitizerKind,
    val buildDir: String,
    val steps: List<List<String>>,
)
