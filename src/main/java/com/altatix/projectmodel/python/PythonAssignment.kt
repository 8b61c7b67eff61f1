package com.altatix.projectmodel.python

/**
 * An assignment `name = callee(...)` and the line it is on.
 */
data class PythonAssignment(
    val name: String,
    val callee: String,
    val line: Int,
    val origin: String? = null,
)
