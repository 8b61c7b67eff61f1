package com.altatix.projectmodel.nativebuild

/**
 * One target a BUCK file declares.
 *
 * Buck2 names are scoped to a cell as written in source, so the cell is part of
 * identity here.
 */
data class Buck2Target(
    /** The cell name as written in the BUCK file, e.g. `root` or `cell`. */
    val cell: String,

    /** Package path relative to its cell root. */
    val pkg: String,

    val name: String,

    /** The rule kind: `rust_library`, `cxx_test`, `cxx_binary`, ... */
    val kind: String,

    /** Source file of the target, if any. */
    val file: String?,

    val line: Int?,
) {
    /** Fully qualified label. */
    val label: String get() = "$cell//$pkg:$name"
    /**
     * The label without `:name`, e.g. `root//foo/bar` for pkg `foo/bar`.
     */
    val packageLabel: String get() = "$cell//$pkg"

    /**
     * Any `*_test` kind, such as `cxx_test`, is a test, and so is `test_suite`; these get the
     * `test` verb.
     */
    val test: Boolean get() = kind.endsWith("_test") || kind == "test_suite"
    val binary: Boolean get() = kind.endsWith("_binary")

    /** `test` for test targets, `build` for everything else. */
    val verb: String get() = if (test) "test" else "build"
}
