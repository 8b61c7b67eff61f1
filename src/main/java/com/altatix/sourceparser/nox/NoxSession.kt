package com.altatix.sourceparser.nox

/**
 * One `@nox.session` function of a noxfile: its session [name], the first line of its docstring
 * as [note], whether a bare `nox` runs it ([default]) and the [line] it is defined on.
 */
data class NoxSession(
    val name: String,
    val note: String?,
    val default: Boolean,
    val line: Int?,
)
