package com.altatix.projectmodel.version

import kotlin.math.max

/**
 * A version as a list of numbers.
 */
data class Version(val parts: List<Int>) : Comparable<Version> {
  /**
   * Missing parts count as 0, so 1.8 and 1.8.0 compare as equal, which agrees with equals.
   */
  override fun compareTo(other: Version): Int {
    for (i in 0 until max(parts.size, other.parts.size)) {
      val a = parts.getOrElse(i) { 0 }
      val b = other.parts.getOrElse(i) { 0 }
      if (a != b) return a.compareTo(b)
    }
    return 0
  }

  // `1.8` and `1.8.0` are the same version.
  override fun equals(other: Any?): Boolean = other is Version && significant() == other.significant()
  override fun hashCode(): Int = significant().hashCode()

  /**
   * Drops trailing zeros, so [1, 8, 0] becomes [1, 8]. An all-zero version becomes empty.
   */
  private fun significant(): List<Int> = parts.subList(0, parts.indexOfLast { it != 0 } + 1)

  val major: Int get() = parts.firstOrNull() ?: 0

  /** "17" and "17.0" match "17.0.17"; "18" does not. Missing parts count as 0. */
  fun startsWith(prefix: Version): Boolean =
    prefix.parts.indices.all { parts.getOrElse(it) { 0 } == prefix.parts[it] }

  override fun toString(): String = parts.joinToString(".")

  companion object {
    // Takes the first run of dotted numbers, so "1.3.2-SNAPSHOT" reads as 1.3.2.
    private val NUMBERS = Regex("""\d+(?:\.\d+)*""")

    fun parse(text: String?): Version? {
      val match = text?.let { NUMBERS.find(it) }?.value ?: return null
      // A part outside Int range, such as 99999999999, makes the whole parse return null.
      val parts = match.split('.').map { it.toIntOrNull() ?: return null }
      return parts.takeIf { it.isNotEmpty() }?.let(::Version)
    }
  }
}
