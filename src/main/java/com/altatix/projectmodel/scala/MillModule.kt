package com.altatix.projectmodel.scala

/** One Mill module. */
data class MillModule(
    val path: String,
    val scalaVersion: String?,
    val libraries: List<ScalaDependency>,
    val moduleDeps: List<String>,
    val test: Boolean,
    val line: Int
)
