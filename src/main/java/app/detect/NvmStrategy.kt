/*
 * Offers nvm for node, counted as available when the nvm script file exists or NVM_DIR is set. Its
 * fix is a shell script that sources nvm and then installs.
 */
package app.detect

import com.altatix.client.response.FixResponse

class NvmStrategy : ToolProvider {
  val name: String = "nvm"
  override val source: String = "nvm"

  override fun supportsLanguage(language: String): Boolean = language == "node"

  override fun isAvailable(search: InstallSearch): Boolean =
    search.hasFile(".nvm/nvm.sh") || search.env["NVM_DIR"] != null

  override fun versionFile(search: InstallSearch): String? = search.findFirst(".nvmrc")

  // nvm is a shell function, so its script is sourced before installing.
  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    val file = versionFile(search)
    val explain = search.describe(version, name)
    val target = file ?: search.projectDir
    // With an .nvmrc the command is a bare "nvm install"; without one, version "20" gives "nvm
    // install 20" and null gives "nvm install --lts".
    val install = if (file == null) " ${version ?: "--lts"}" else ""
    return ShellFix.fixForShell(explain, target, ". \"\${NVM_DIR:-\$HOME/.nvm}/nvm.sh\"\nnvm install$install")
  }
}
