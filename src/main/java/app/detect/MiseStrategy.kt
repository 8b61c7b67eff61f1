/*
 * Offers mise for jdk, node, python and go when a mise executable resolves on the host. Its fix
 * runs mise install, either aimed at the first mise config or tool-versions file found, or in the
 * project directory with an explicit tool@version argument.
 */
package app.detect

import com.altatix.client.response.FixResponse

class MiseStrategy : ToolProvider {
  val name: String = "mise"
  override val source: String = "mise"

  override fun supportsLanguage(language: String): Boolean = language in TOOL_BY_LANGUAGE

  override fun isAvailable(search: InstallSearch): Boolean = search.host.resolvePath(name) != null

  override fun versionFile(search: InstallSearch): String? =
    search.findFirst("mise.toml", ".mise.toml", ".config/mise.toml", ".tool-versions")

  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    val file = versionFile(search)
    if (file != null) {
      return ShellFix.fixForCommand(search.describe(version, name), file, name, "install")
    }
    // getValue throws for a language missing from the map, so supportsLanguage must be checked
    // first; a null version gives, for example, "node@latest".
    val tool = TOOL_BY_LANGUAGE.getValue(language)
    return ShellFix.fixForCommand(
      search.describe(version, name),
      search.projectDir,
      name,
      "install",
      "$tool@${version ?: "latest"}",
    )
  }

  private companion object {
    private val TOOL_BY_LANGUAGE =
      mapOf("jdk" to "java", "node" to "node", "python" to "python", "go" to "go")
  }
}
