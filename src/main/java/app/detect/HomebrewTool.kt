/*
 * Proposes installing a runtime with `brew install` run from the project directory, usable where
 * `brew` resolves on the host path; it keeps the interface's default null version file.
 */
package app.detect

import com.altatix.client.response.FixResponse

/** Homebrew support (several languages); fixes by `brew install`, naming a version with brew's `formula@version` form. */
class HomebrewTool : ToolProvider {
  val name = "Homebrew"
  override val source = "Homebrew"
  override fun supportsLanguage(language: String) = language in setOf("jdk", "node", "python", "go")
  override fun isAvailable(search: InstallSearch) = search.host.resolvePath("brew") != null

  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    // Any language other than python, jdk or node yields plain `go`, ignoring the version; for
    // example, node with version 20 gives `node@20`.
    val formula = when (language) {
      "python" -> version?.let { "python@$it" } ?: "python"
      "jdk" -> version?.let { "openjdk@$it" } ?: "openjdk"
      "node" -> version?.let { "node@$it" } ?: "node"
      else -> "go"
    }
    return ShellFix.fixForCommand(search.describe(version, name), search.projectDir, "brew", "install", formula)
  }
}
