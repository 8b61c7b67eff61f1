/*
 * Offers uv for python when a uv executable resolves on the host. Its fix runs a uv python install
 * command in the project directory.
 */
package app.detect

import com.altatix.client.response.FixResponse

class UvStrategy : ToolProvider {
  val name: String = "uv"
  override val source: String = "uv"

  override fun supportsLanguage(language: String): Boolean = language == "python"

  override fun isAvailable(search: InstallSearch): Boolean = search.host.resolvePath(name) != null

  override fun versionFile(search: InstallSearch): String? = search.findFirst(".python-version")

  /**
   * listOfNotNull drops a null version, leaving "uv python install"; version "3.12" is appended as
   * a last argument.
   */
  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? =
    ShellFix.fixForCommand(
      search.describe(version, name),
      search.projectDir,
      *listOfNotNull(name, "python", "install", version).toTypedArray(),
    )
}
