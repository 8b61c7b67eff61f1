/*
 * Finds Node.js installs in two stages. `sources` builds candidate finders from version-manager
 * roots, Homebrew `node` formulas and the ancestor of the PATH `node` binary. `detect` then turns
 * each candidate home into an `Install`. It needs an executable `bin/node`, and it takes the
 * version from the candidate first, then from a Homebrew Cellar path, and only then by running
 * `node --version`.
 */
package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** Detects Node.js installs from version managers, Homebrew and the PATH. */
class NodeLocator : BaseInstallDetector("node") {
    override fun sources(ctx: ProbeContext): List<CandidateFinder> {
        val lookup = ctx.toolDirs
        val baseDir = ctx.baseDir
        // Each fnm root gets its own finder, in this order: a non-blank `FNM_DIR`, then the two
        // conventional directories. Setting `FNM_DIR` adds a root rather than replacing the
        // defaults.
        val fnmPaths = listOfNotNull(
            ctx.env["FNM_DIR"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) },
            baseDir.resolve(".local/share/fnm"),
            baseDir.resolve("Library/Application Support/fnm"),
        )
        return buildList {
            // Each manager keeps its versions under a fixed root, so enumerate the versions directly.
            add(PathCandidateFinder("nvm") { nvmVersions(lookup, it) })
            add(PathCandidateFinder("Volta") { voltaNodes(lookup, it) })
            fnmPaths.forEach { path ->
                add(PathCandidateFinder("fnm", subPath = "installation") { fnmInstalls(path, it) })
            }
            add(PathCandidateFinder("asdf") { asdfNodes(lookup, it) })
            add(PathCandidateFinder("mise") { miseNodes(lookup, it) })
            add(PathCandidateFinder("nodenv") { nodenvVersions(baseDir, it) })
            // `ctx` supplies `N_PREFIX`, and the lambda's context resolves the `/usr/local`
            // fallback when that variable is missing or blank.
            add(PathCandidateFinder("n") { nPrefixVersions(ctx, it) })
            // Matches the `node` formula and versioned `node@<major>` formulas.
            add(HomebrewCandidates({ it == "node" || it.startsWith("node@") }))
            // With its default depth of 2, `/opt/node/bin/node` becomes the home `/opt/node`,
            // which matches the `bin/node` layout `detect` expects.
            add(AncestorLocator("node"))
        }
    }

    override suspend fun detect(candidate: Candidate, ctx: ProbeContext): Install? {
        // A candidate without an executable `bin/node` is dropped before any version lookup.
        val executable = ctx.asExecutable(candidate.home.resolve("bin/node")) ?: return null
        // The canonical home is what the Cellar regex matches and what the `Install` records as
        // home and program.
        val canonical = ctx.canonicalOr(candidate.home)
        // Homebrew keeps versions under Cellar/node/<version> (or Cellar/node@<major>/<version>),
        // so use that before running the binary.
        val version = candidate.version
            ?: CELLAR_VERSION.find(canonical.toString())?.groupValues?.get(1)?.let { Version.parse(it) }
            ?: ctx.versionDetector.detectVersion(executable, listOf("--version"))
        return Install(
            kind = kind,
            version = version,
            home = canonical.toString(),
            program = canonical.resolve("bin/node").toString(),
            source = candidate.source,
        )
    }

    companion object {
        /**
         * For example, `.../Cellar/node@20/20.11.1` yields `20.11.1`. A path with no Cellar
         * segment gives no match.
         */
        private val CELLAR_VERSION = Regex("/Cellar/node(?:@\\d+)?/([\\d.]+)")

        // Version directory of each manager.
        private fun nvmVersions(lookup: ToolDirs, ctx: ProbeContext) = lookup.nvmDir.resolve("versions/node")

        private fun voltaNodes(lookup: ToolDirs, ctx: ProbeContext) = lookup.voltaHome.resolve("tools/image/node")

        private fun fnmInstalls(path: Path, ctx: ProbeContext) = path.resolve("node-versions")

        private fun asdfNodes(lookup: ToolDirs, ctx: ProbeContext) = lookup.asdfHome.resolve("installs/nodejs")

        private fun miseNodes(lookup: ToolDirs, ctx: ProbeContext) = lookup.miseDataDir.resolve("installs/node")

        /**
         * The nodenv root comes only from `baseDir`, with no env-var override.
         */
        private fun nodenvVersions(baseDir: Path, ctx: ProbeContext) = baseDir.resolve(".nodenv/versions")

        // n keeps versions at $N_PREFIX/n/versions/node (default prefix /usr/local).
        private fun nPrefixVersions(ctx: ProbeContext, ctx1: ProbeContext) =
            (ctx.env["N_PREFIX"]?.takeIf { it.isNotBlank() }?.let { Path.of(it) } ?: ctx1.resolve("usr/local"))
                .resolve("n/versions/node")
    }
}
