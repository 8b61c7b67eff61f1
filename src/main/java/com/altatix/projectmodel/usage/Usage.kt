package com.altatix.projectmodel.usage

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.version.Version
import app.detect.JdkVendors
import java.nio.file.Path

/**
 * Something pointed the project at a toolchain. Several can apply, and they can disagree.
 */
data class Usage(
  val kind: String,
  val weight: Int,
  val why: String,
  val home: String? = null,
  val version: Version? = null,
  val vendor: String? = null,
  val file: String? = null,
  val line: Int? = null,
) {
  /**
   * Whether this installation is the one this project has chosen.
   *
   * Versions are matched by prefix, so a project that says "17" picks up 17.0.17. The vendor
   * matches ignoring case or after mapping the project's vendor name.
   */
  fun names(install: Install): Boolean {
    // A set home decides the match alone. Version and vendor are never consulted, even when the
    // home does not match.
    home?.let {
      // Only the project's home is normalized. The install's home is compared as given.
      val home = Path.of(it).normalize()
      val held = Path.of(install.home)
      // Accept the home itself, a path at most two levels inside it, the program path,
      // or the directory two levels above the home.
      val sameTree = held == home || (held.startsWith(home) && held.nameCount - home.nameCount <= 2)
      return sameTree || install.program == it || home.parent?.parent == held
    }
    // With neither a home nor a version, no installation matches.
    val want = version ?: return false
    val have = install.version ?: return false
    if (!have.startsWith(want)) return false
    // If either side has no vendor, any vendor is accepted.
    val vendor = vendor ?: return true
    val held = install.vendor ?: return true
    return held == JdkVendors.vendorFromName(vendor) || held.equals(vendor, ignoreCase = true)
  }

  val place: String? get() = file?.let { if (line != null) "$it line $line" else it }

  companion object {
    const val FORCED = 50
    const val OWN = 45
    const val IDE = 40
    const val PROJECT = 30
    const val TERMINAL = 20
    const val DEFAULT = 10
  }
}
