package com.altatix.projectmodel.swift

/** A single `.package(url:, ...)` entry with the line of the declaration. */
data class SwiftPackageDependency(
    val url: String,
    /** The `from`, `exact` or `branch` requirement, or null when unspecified. */
    val version: String?,
    val line: Int
)
