package app.detect

import com.altatix.client.response.FixResponse

/** asdf support (several languages); fixes by running `asdf install` against `.tool-versions`. */
class AsdfTool : ToolProvider {
  val name = "asdf"
  override val source = "asdf"
  /**
   * asdf is offered only for these four language keys.
   */
  override fun supportsLanguage(language: String) = language in setOf("jdk", "node", "python", "go")
  override fun isAvailable(search: InstallSearch) = search.host.resolvePath("asdf") != null
  override fun versionFile(search: InstallSearch) = search.findFirst(".tool-versions")

  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    // Without a .tool-versions file there is no fix.
    val versionDir = versionFile(search) ?: return null
    // The fix is tied to the found `.tool-versions` path and passes no version.
    return ShellFix.fixForCommand(search.describe(version, name), versionDir, "asdf", "install")
  }
}
