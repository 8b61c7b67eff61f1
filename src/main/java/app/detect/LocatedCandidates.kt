package app.detect

import com.altatix.projectmodel.machine.Candidate
import java.nio.file.Path

/** Candidate finder for a tool whose installation directories the locator function returns. */
class LocatedCandidates(private val displayName: String, private val locator: (ProbeContext) -> List<Path>) : CandidateFinder {
    /**
     * Every located path becomes a candidate as-is, labelled with the display name.
     */
    override fun candidates(context: ProbeContext): List<Candidate> =
        locator(context).map { Candidate(it, source = displayName) }
}
