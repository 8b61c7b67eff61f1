/*
 * Chooses an install fix for a language. resolve builds one InstallSearch from the project and
 * narrows the requested version. It keeps providers that support the language and are available,
 * puts those with a version file first, then those whose source matches more existing installs.
 * The first non-null fix is returned; otherwise the last Homebrew provider is asked.
 */
package app.detect

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.version.Version

class ToolchainResolver(
  private val strategies: List<ToolProvider> = DEFAULT_STRATEGIES,
) {
  suspend fun resolve(
    project: ProjectContext,
    language: String,
    spec: String?,
    version: Version?,
  ): FixResponse? {
    val installs = project.findInstalls(language)
    val search =
      InstallSearch(
        projectDir = project.project.dir,
        paths = project.paths,
        host = project.host,
        installs = installs,
        label = spec ?: language,
        env = project.loadShellEnv(),
      )
    val requestedVersion = version?.let { resolveVersionArg(language, it) }
    // sortedWith is stable, so ties keep the order of the supplied strategy list.
    val candidates =
      strategies
        .filter { it.supportsLanguage(language) && it.isAvailable(search) }
        .sortedWith(
          FixAvailableComparator(search).then(InstallCountComparator(installs)),
        )

    for (strategy in candidates) {
      val fix = strategy.fix(search, language, requestedVersion)
      if (fix != null) return fix
    }

    // Homebrew is the fallback, tried regardless of availability; the last matching one wins.
    return strategies
      .lastOrNull { it is HomebrewTool && it.supportsLanguage(language) }
      ?.fix(search, language, requestedVersion)
  }

  /**
   * jdk 17.0.2 becomes major "17"; other languages keep only the first two version parts, so parts
   * 3, 12, 1 become 3, 12.
   */
  private fun resolveVersionArg(language: String, version: Version): String =
    when (language) {
      "jdk", "node" -> version.major.toString()
      else -> Version(version.parts.take(2)).toString()
    }

  private class FixAvailableComparator(
    private val search: InstallSearch,
  ) : Comparator<ToolProvider> {
    /**
     * Arguments are swapped so that true sorts before false, putting providers with a version file
     * first.
     */
    override fun compare(a: ToolProvider, b: ToolProvider): Int =
      (b.versionFile(search) != null).compareTo(a.versionFile(search) != null)
  }

  private class InstallCountComparator(
    private val installs: List<Install>,
  ) : Comparator<ToolProvider> {
    /**
     * Also swapped, so the counts sort descending and the source behind more installs comes first.
     */
    override fun compare(a: ToolProvider, b: ToolProvider): Int =
      installs.count { it.source == b.source }.compareTo(installs.count { it.source == a.source })
  }

  companion object {
    private val DEFAULT_STRATEGIES =
      listOf(
        SdkmanStrategy(),
        MiseStrategy(),
        AsdfTool(),
        NvmStrategy(),
        FnmTool(),
        VoltaStrategy(),
        UvStrategy(),
        PyenvStrategy(),
        HomebrewTool(),
      )
  }
}
