/*
 * Holds one parsed Tuist target with its source line and dependencies.
 */
package com.altatix.projectmodel.swift

public data class TuistTarget(
  val name: String,
  val product: String,
  val destinations: Set<String>,
  val minimumIos: String?,
  val line: Int,
  val dependencies: List<TuistDependency> = emptyList(),
)
