package com.altatix.projectmodel.nativebuild

/**
 * One build product declared in a `Makefile.am`.
 */
data class AutotoolsProgram(
    /** The product name, e.g. `foo`. */
    val name: String,
    /** The kind of product the declaring variable selects, e.g. `bin` or `lib`. */
    val kind: String,
    /** The path that builds it. */
    val path: String,
    /** The `Makefile.am` declaring it. */
    val file: String,
    /** Line of the declaration. */
    val line: Int,
)
