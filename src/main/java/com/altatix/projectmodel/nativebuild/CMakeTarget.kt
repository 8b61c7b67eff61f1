package com.altatix.projectmodel.nativebuild

import java.nio.file.Path

/**
 * A CMake build target.
 */
data class CMakeTarget(
    val name: String,
    val type: String,
    val configuration: String,
    val executable: Path?,
    val file: String?,
    val line: Int?,
    /** Build directory passed to `cmake --build`. */
    val build: String = "build",
) {
    /** Argument vector for `cmake --build <dir> [--config <cfg>] --target <name>`. */
    fun buildArgs(): List<String> {
        // A blank configuration drops the --config pair rather than passing an empty value.
        val configArg = if (configuration.isNotBlank()) listOf("--config", configuration) else emptyList()
        // Example: configuration Debug, name app gives --build build --config Debug --target app.
        return listOf("--build", build) + configArg + listOf("--target", name)
    }
}
