package com.altatix.projectmodel.nativebuild

/**
 * A toolchain file together with the package manager it belongs to.
 */
data class CMakeToolchainChoice(
    val file: String,
    val manager: String,
    val restores: Boolean,
) {
    /**
     * Known manager names; the manager property itself accepts any string.
     */
    companion object {
        const val VCPKG = "vcpkg"
        const val CONAN = "conan"
    }
}
