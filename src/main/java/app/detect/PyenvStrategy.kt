/*
 * Offers pyenv for python when a pyenv executable resolves on the host. Its fix runs pyenv install
 * -s, either against a .python-version file or with an explicit version in the project directory.
 */
package app.detect

import com.altatix.client.response.FixResponse

class PyenvStrategy : ToolProvider {
  val name: String = "pyenv"
  override val source: String = "pyenv"

  override fun supportsLanguage(language: String): Boolean = language == "python"

  override fun isAvailable(search: InstallSearch): Boolean = search.host.resolvePath(name) != null

  override fun versionFile(search: InstallSearch): String? = search.findFirst(".python-version")

  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    val file = versionFile(search)
    if (file != null) {
      return ShellFix.fixForCommand(search.describe(version, name), file, name, "install", "-s")
    }
    // Without a version file the version has to be passed explicitly.
    if (version != null) {
      return ShellFix.fixForCommand(search.describe(version, name), search.projectDir, name, "install", "-s", version)
    }
    // With no version file and no version there is nothing to name, so null lets the resolver try
    // its next candidate.
    return null
  }
}
