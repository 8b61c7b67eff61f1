package com.altatix.projectmodel.nativebuild

import java.nio.file.Path

/**
 * A CMake configure preset — a `configurePresets[]` entry. Two presets can share one
 * [binaryDir]; their `cacheVariables.CMAKE_BUILD_TYPE` then tells them apart.
 * [binaryDirGiven] says whether the preset declared a binary directory.
 */
data class CMakeConfigurePreset(
    val name: String,
    val displayName: String?,
    val generator: String?,
    val binaryDir: Path,
    /** The build-tree path for [binaryDir]. */
    val path: String,
    val binaryDirGiven: Boolean,
    val cacheVariables: Map<String, String>,
    val toolchainFile: String?,
    /** The Presets file that declared this preset. */
    val file: String,
) {
    /** [displayName] unless blank, else [name]. */
    val label: String get() = displayName?.takeIf { it.isNotBlank() } ?: name

    /** CMake build type from `cacheVariables.CMAKE_BUILD_TYPE`; `null` when missing or blank. */
    val buildType: String? get() = cacheVariables["CMAKE_BUILD_TYPE"]?.takeIf { it.isNotBlank() }
}
