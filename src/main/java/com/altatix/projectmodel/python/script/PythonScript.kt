/*
 * Holds one Python script entry as a value: where it is declared, its program with args, and
 * whether it is installed.
 */
package com.altatix.projectmodel.python.script

/**
 * Only line, detail and group may be null, and only detail and group default to null when omitted.
 */
data class PythonScript(
    val name: String,
    val source: String,
    val file: String,
    val line: Int?,
    val program: String,
    val args: List<String>,
    val installed: Boolean,
    val detail: String? = null,
    val group: String? = null,
)
