package app.detect

import com.altatix.projectmodel.machine.Candidate
import java.nio.file.Path

/**
 * Derives a candidate home from the PATH-resolved binary by walking up [depth] levels from it. It
 * will not produce the top of the filesystem or `/usr`, which hold system tools rather than a
 * managed install.
 */
class AncestorLocator(
    private val binaryName: String,
    /** Levels above the binary to walk: 1 = its directory, 2 = that directory's parent. */
    private val depth: Int = 2,
) : CandidateFinder {
    override fun candidates(ctx: ProbeContext): List<Candidate> {
        val file = ctx.resolver(binaryName) ?: return emptyList()
        val binary = ctx.canonicalOr(file) ?: return emptyList()
        // The sequence starts at the binary itself, so drop(2) yields its grandparent. A path with
        // too few levels yields no candidate.
        val ancestor = generateSequence(binary, Path::getParent).drop(depth).firstOrNull() ?: return emptyList()
        // Refuse the system prefix and the filesystem root.
        if (ancestor == ctx.resolve("usr") || ancestor == ancestor.root || ancestor.toString() == "/usr") return emptyList()
        // The single candidate carries no version, so detect works out the version itself.
        return listOf(Candidate(home = ancestor, source = "the PATH"))
    }
}
