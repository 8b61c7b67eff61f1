/*
 * Finds Go toolchains by listing candidate homes from Homebrew, fixed install locations,
 * version-manager directories, GOROOT and an AncestorLocator for "go", then accepting a home only
 * if it holds an executable bin/go. The version comes from the first line of the home's VERSION
 * file when there is one, otherwise from running that binary with "version".
 */
package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.version.Version

class GoInstallDetector : BaseInstallDetector("go") {

  /**
   * Listing order matters because the base class keeps the first candidate per canonical home, so
   * earlier sources win over later ones that resolve to the same directory.
   */
  override fun sources(ctx: ProbeContext): List<CandidateFinder> {
    val dirs = ctx.toolDirs
    return listOf(
      HomebrewCandidates({ it == "go" || it.startsWith("go@") }, subPath = "libexec"),
      LocatedCandidates("go.dev's installer") { ctx -> listOf(ctx.resolve("usr/local/go")) },
      PathCandidateFinder(
        "~/sdk",
        nameFilter = isSdkName@{ it.startsWith("go") },
        rootResolver = sdkDir@{ it.baseDir.resolve("sdk") },
      ),
      PathCandidateFinder(
        "fetched by Go",
        nameFilter = isToolchainName@{ it.startsWith("toolchain@") },
        rootResolver = golangOrgDir@{ dirs.goModCache.resolve("golang.org") },
      ),
      PathCandidateFinder(
        "asdf",
        subPath = "go",
        rootResolver = installsDir@{ dirs.asdfHome.resolve("installs/golang") },
      ),
      PathCandidateFinder("mise", rootResolver = miseDir@{ dirs.miseDataDir.resolve("installs/go") }),
      PathCandidateFinder("goenv", rootResolver = versionsDir@{ dirs.goenvRoot.resolve("versions") }),
      PathCandidateFinder("gvm", rootResolver = gvmDir@{ it.baseDir.resolve(".gvm/gos") }),
      EnvVarCandidateSource("GOROOT"),
      AncestorLocator("go"),
    )
  }

  override suspend fun detect(candidate: Candidate, ctx: ProbeContext): Install? {
    val gobin = ctx.asExecutable(candidate.home.resolve("bin/go")) ?: return null
    // Only the first line of VERSION is used as the marker; when readTextOrNull gives null, the
    // version falls back to the executable.
    val marker = ctx.readTextOrNull(candidate.home.resolve("VERSION"))
      ?.lineSequence()?.firstOrNull()
    val version = marker?.let { Version.parse(it) }
      ?: ctx.versionDetector.detectVersion(gobin, listOf("version"))
    // Pre-release is judged only from the VERSION marker, so a version read from the binary is
    // reported as a release; for example "go1.21rc2" matches through "1rc2".
    val prerelease = marker != null && prereleasePattern.containsMatchIn(marker)
    return Install(kind, version, ctx.canonicalOr(candidate.home).toString(), gobin.toString(), candidate.source, preRelease = prerelease)
  }

  private companion object {
    /**
     * Digits are required on both sides, so "rc" or "beta" without adjacent digits does not count.
     */
    val prereleasePattern = Regex("""\d(rc|beta)\d""")
  }
}
