package com.altatix.projectmodel.python

import app.detect.PythonTool
import com.altatix.projectmodel.python.manager.PythonSync
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** A resolved Python: its manager, environment, interpreter, version and run command. */
data class ResolvedPython(
    val manager: PythonTool,
    val managerWhy: String,
    val managerFile: String?,
    val environment: Path?,
    val python: Path?,
    val version: Version?,
    val why: String,
    val sync: PythonSync?,
    val run: List<String>,
) {
    /**
     * Depends only on the interpreter path; version may still be null when found.
     */
    val found get() = python != null
}
