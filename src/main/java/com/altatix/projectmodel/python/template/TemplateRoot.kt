package com.altatix.projectmodel.python.template

/**
 * A directory that template references resolve against.
 *
 * [origin] names where the dir came from.
 */
data class TemplateRoot(
  val dir: String,
  val project: String,
  val origin: String,
)
