package app.detect

import com.altatix.client.response.FixResponse

/**
 * A source of installed language runtimes (for example asdf, Homebrew, fnm) plus the
 * ability to propose a fix when one is missing.
 */
interface ToolProvider {
  /** The label this tool is reported under. */
  val source: String

  /** Whether this tool can install [language] (e.g. `"jdk"`). */
  fun supportsLanguage(language: String): Boolean

  /** Whether the tool is installed/available on the machine. */
  fun isAvailable(search: InstallSearch): Boolean

  /** The version file this tool reads its pin from, or null when there is none. */
  fun versionFile(search: InstallSearch): String? = null

  /** A fix that installs [version] of [language], or null when none applies. */
  fun fix(search: InstallSearch, language: String, version: String?): FixResponse?
}
