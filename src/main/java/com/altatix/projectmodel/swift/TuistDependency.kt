package com.altatix.projectmodel.swift

/**
 * The parser sets path only for "project" dependencies; other kinds carry null.
 */
public data class TuistDependency(
  /** "target", "package", "external", "project" or "macro". */
  val kind: String,
  val name: String,
  val path: String?,
  val line: Int,
  /** True when the path is root-relative (a leading `//` or `.relativeToRoot(...)`). */
  val fromRoot: Boolean = false,
)
