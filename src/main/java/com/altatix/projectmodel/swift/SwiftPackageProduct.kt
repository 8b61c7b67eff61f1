package com.altatix.projectmodel.swift

/** A declared product (`.executable`, `.library`, `.plugin`). */
data class SwiftPackageProduct(
    val kind: String,
    val name: String,
    val targets: List<String>,
    val line: Int
)
