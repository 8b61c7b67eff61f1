package com.altatix.projectmodel.python.template

/**
 * One template-shaped reference.
 *
 * [start] and [end] are offsets into the source text of [file].
 */
data class TemplateRef(
  val target: TemplateTarget,
  val value: String,
  val kind: String,
  val file: String,
  val start: Int,
  val end: Int,
  val line: Int,
  val container: String? = null,
  /** Line of the [container] reference, or null when there is none. */
  val containerLine: Int? = null,
  val implicit: Boolean = false,
) {
  /** [offset] inclusive at both ends. */
  fun covers(offset: Int): Boolean = offset <= end && offset >= start
}
