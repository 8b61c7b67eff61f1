package com.altatix.projectmodel.python.django

/** A Python definition: its file, line range, name and kind. */
data class PythonDefinition(val file: String, val line: Int, val endLine: Int, val name: String, val kind: String)
