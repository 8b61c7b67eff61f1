/*
 * Offers Volta for node when a volta executable resolves. Its fix runs volta install in the
 * project directory, where version "18" gives "node@18" and null gives plain "node".
 */
package app.detect

import com.altatix.client.response.FixResponse

class VoltaStrategy : ToolProvider {
  val name: String = "Volta"
  override val source: String = "Volta"

  override fun supportsLanguage(language: String): Boolean = language == "node"

  override fun isAvailable(search: InstallSearch): Boolean = search.host.resolvePath("volta") != null

  /**
   * Returns a directory, not a file: the first ancestor whose package.json contains the quoted
   * text "volta"; unreadable files give null and are skipped.
   */
  override fun versionFile(search: InstallSearch): String? =
    search.paths.ancestors(search.projectDir).firstOrNull { dir ->
      search.paths.read(PathUtils.join(dir, "package.json"))?.contains("\"volta\"") == true
    }

  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? =
    ShellFix.fixForCommand(
      search.describe(version, name),
      search.projectDir,
      "volta",
      "install",
      "node${version?.let { "@$it" } ?: ""}",
    )
}
