/*
 * Lists Homebrew-style installations by walking three Cellar roots under the probe context's root
 * directory. Formula directories that pass the name filter are kept, and each version directory
 * inside them becomes a Candidate tagged "Homebrew". The version is parsed from the version
 * directory's name, and a non-empty subPath is appended to reach the install path.
 */
package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.version.Version

class HomebrewCandidates(
    private val nameFilter: (String) -> Boolean,
    private val subPath: String = "",
) : CandidateFinder {

    override fun candidates(context: ProbeContext): List<Candidate> {
        // Absent roots cost nothing, since listEntries returns an empty list for anything that is
        // not a directory.
        val roots = brewRoots.map { rel -> context.resolve(rel) }
        return roots.flatMap { root ->
            context.listEntries(root)
                .filter { dir -> nameFilter(dir.fileName.toString()) }
                .flatMap { formula ->
                    context.listEntries(formula).map { versionDir ->
                        val path = if (subPath.isEmpty()) versionDir else versionDir.resolve(subPath)
                        Candidate(path, "Homebrew", Version.parse(versionDir.fileName.toString()))
                    }
                }
        }
    }

    private companion object {
        val brewRoots = listOf(
            "opt/homebrew/Cellar",
            "usr/local/Cellar",
            "home/linuxbrew/.linuxbrew/Cellar",
        )
    }
}
