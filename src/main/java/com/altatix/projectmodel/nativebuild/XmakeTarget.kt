package com.altatix.projectmodel.nativebuild

/**
 * One `target("<name>")` declaration found in an `xmake.lua`. [kind] is the raw
 * `set_kind(...)` value (e.g. `"binary"`, `"shared"`, `"static"`), null when unresolvable;
 * [runnable] holds only for an executable (`set_kind("binary")`).
 *
 * [line] locates the `target("<name>")` call in [file].
 *
 * [deps] lists the target's dependencies.
 */
data class XmakeTarget(
    val name: String,
    val kind: String?,
    val file: String,
    val line: Int,
    val deps: List<String> = emptyList(),
) {
    /**
     * Exact, case-sensitive match, so a null or unrecognised kind is never runnable.
     */
    val runnable: Boolean get() = kind == BINARY

    companion object {
        /** `set_kind(...)` value that makes a target an executable, the only runnable kind. */
        const val BINARY = "binary"
    }
}
