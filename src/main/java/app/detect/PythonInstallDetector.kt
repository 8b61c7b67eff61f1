/*
 * Gathers Python candidates from the pyenv, uv, asdf and mise install folders, from Homebrew and
 * from an AncestorLocator for python3. It then keeps only the candidates whose home holds an
 * executable bin/python3.
 */
package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.machine.Install

/** Detects Python installs from version managers, Homebrew and the PATH. */
class PythonInstallDetector : BaseInstallDetector("python") {
    override fun sources(ctx: ProbeContext): List<CandidateFinder> {
        val dirs = ctx.toolDirs
        return listOf(
            PathCandidateFinder("pyenv", rootResolver = versionsDir@{ dirs.pyenvRoot.resolve("versions") }),
            PathCandidateFinder("uv", rootResolver = uvDir@{ dirs.uvPythonDir }),
            PathCandidateFinder("asdf", rootResolver = installsDir@{ dirs.asdfHome.resolve("installs/python") }),
            PathCandidateFinder("mise", rootResolver = miseDir@{ dirs.miseDataDir.resolve("installs/python") }),
            HomebrewCandidates({ it == "python" || it.startsWith("python@") }),
            AncestorLocator("python3"),
        )
    }

    override suspend fun detect(candidate: Candidate, ctx: ProbeContext): Install? {
        // A candidate without an executable bin/python3 is not a usable interpreter, so it is dropped.
        val executable = ctx.asExecutable(candidate.home.resolve("bin/python3")) ?: return null
        // Running bin/python3 --version happens only when the candidate brings no version of its
        // own.
        val version = candidate.version ?: ctx.versionDetector.detectVersion(executable, listOf("--version"))
        return Install(kind, version, ctx.canonicalOr(candidate.home).toString(), executable.toString(), candidate.source)
    }
}
