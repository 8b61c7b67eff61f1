package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * A [CandidateFinder] for the "versions live as directories under one root" shape.
 *
 * Each entry under the root resolved by [rootResolver] (optionally extended by [subPath]) becomes
 * a candidate tagged with [toolchainName]. [versioned] marks that directory names carry versions:
 * the entry is resolved through the context's canonical form first and that name is parsed as the
 * version hint. Pass `false` when the directory names are not versions.
 */
class PathCandidateFinder(
    private val toolchainName: String,
    private val subPath: String = "",
    private val versioned: Boolean = true,
    private val nameFilter: (String) -> Boolean = { true },
    private val rootResolver: (ProbeContext) -> Path?,
) : CandidateFinder {
    override fun candidates(context: ProbeContext): List<Candidate> {
        // A null root yields no candidates.
        val root = rootResolver(context) ?: return emptyList()
        return context.listEntries(root)
            .filter { it.fileName.toString() !in reservedNames && nameFilter(it.fileName.toString()) }
            .map { entry ->
                // The version hint comes from the canonical entry's name, not the listed one.
                val path = if (subPath == "") entry else entry.resolve(subPath)
                Candidate(
                    home = path,
                    source = toolchainName,
                    version = if (versioned) Version.parse(context.canonicalOr(entry).fileName.toString()) else null,
                )
            }
    }

    private companion object {
        // Alias directory names that are skipped when listing.
        val reservedNames = setOf("current", "Current", "default", "system")
    }
}
