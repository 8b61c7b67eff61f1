/*
 * Offers SDKMAN for jdk, counted as available when its init script exists or SDKMAN_DIR is set.
 * The fix sources that script and runs sdk env install with prompts auto-answered.
 */
package app.detect

import com.altatix.client.response.FixResponse

class SdkmanStrategy : ToolProvider {
  val name: String = "SDKMAN"
  override val source: String = "SDKMAN"

  override fun supportsLanguage(language: String): Boolean = language == "jdk"

  override fun isAvailable(search: InstallSearch): Boolean =
    search.hasFile(".sdkman/bin/sdkman-init.sh") || search.env["SDKMAN_DIR"] != null

  override fun versionFile(search: InstallSearch): String? = search.findFirst(".sdkmanrc")

  // sdk is a shell function, so its init script is sourced before installing.
  override fun fix(search: InstallSearch, language: String, version: String?): FixResponse? {
    // Only a .sdkmanrc can drive this fix, so without one null is returned and the resolver moves
    // on.
    val file = versionFile(search) ?: return null
    return ShellFix.fixForShell(
      search.describe(version, name),
      file,
      ". \"\${SDKMAN_DIR:-\$HOME/.sdkman}/bin/sdkman-init.sh\"\n" +
        "sdkman_auto_answer=true sdk env install",
    )
  }
}
