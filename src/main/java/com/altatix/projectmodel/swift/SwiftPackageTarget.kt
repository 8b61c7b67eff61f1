package com.altatix.projectmodel.swift

/**
 * A declared target (`.target`, `.executableTarget`, `.testTarget`, `.macro`, `.plugin`,
 * `.systemLibrary`, `.binaryTarget`).
 */
data class SwiftPackageTarget(
    val kind: String,
    val name: String,
    val line: Int,
    /** The target's declared dependencies. */
    val dependencies: List<SwiftTargetDependency> = emptyList()
)
