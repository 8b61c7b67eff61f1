package com.altatix.projectmodel.python

/**
 * A `def` and the dotted paths of the callees it invokes.
 */
data class PythonFunction(val name: String, val calls: Set<String>, val line: Int, val origins: Set<String> = emptySet())
