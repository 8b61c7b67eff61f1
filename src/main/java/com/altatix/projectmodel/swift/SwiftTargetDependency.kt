/*
 * Holds a Swift target dependency: its name, optional package name and source line.
 */
package com.altatix.projectmodel.swift

public data class SwiftTargetDependency(
  val name: String,
  val packageName: String?,
  val line: Int,
)
