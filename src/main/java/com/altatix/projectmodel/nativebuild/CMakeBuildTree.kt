package com.altatix.projectmodel.nativebuild

/**
 * A CMake build tree at [dir]. [preset] is the configure preset that produced it, or `null`
 * when it was configured without one; [label] then falls back to the bare [path].
 */
data class CMakeBuildTree(val dir: String, val path: String, val preset: CMakeConfigurePreset?) {
    /** Preset label, else the bare path. */
    val label: String get() = preset?.label ?: path
    /** The CMake file API reply directory. */
    val reply: String get() = "$dir/.cmake/api/v1/reply"
    /**
     * The cache file at the build-tree root, e.g. `out/CMakeCache.txt` when [dir] is `out`.
     */
    val cache: String get() = "$dir/CMakeCache.txt"
}
