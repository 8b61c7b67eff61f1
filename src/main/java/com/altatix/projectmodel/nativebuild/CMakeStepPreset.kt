package com.altatix.projectmodel.nativebuild

/**
 * A CMake build step preset.
 *
 * [configurePreset] and [configuration] are optional; [file] is the preset file
 * the preset was read from.
 */
data class CMakeStepPreset(
    val name: String,
    val displayName: String?,
    val configurePreset: String?,
    val configuration: String?,
    val file: String,
) {
    /** Display label; falls back to [name] when [displayName] is unset or blank. */
    val label: String get() = displayName?.takeIf { it.isNotBlank() } ?: name
}
