package app.detect

import com.altatix.client.response.FixResponse

/** fnm support (Node only); fixes by running `fnm install` against `.nvmrc`/`.node-version`, else installs the requested version (or `--lts`). */
class FnmTool : ToolProvider {
  val name = "fnm"
  override val source = "fnm"
  /**
   * Supports only `node`.
   */
  override fun supportsLanguage(language: String) = language == "node"
  override fun isAvailable(search: InstallSearch) = search.host.resolvePath("fnm") != null
  /**
   * When both files are present, `.nvmrc` comes first in the search list.
   */
  override fun versionFile(search: InstallSearch) = search.findFirst(".nvmrc", ".node-version")

  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    // With a version file, install what it pins; otherwise install the requested version, or the LTS one.
    val versionDir = versionFile(search)
    return if (versionDir != null) {
      ShellFix.fixForCommand(search.describe(version, name), versionDir, "fnm", "install")
    } else {
      // For example, version "20" gives `fnm install 20`, and null gives `fnm install --lts`.
      ShellFix.fixForCommand(search.describe(version, name), search.projectDir, "fnm", "install", version ?: "--lts")
    }
  }
}
