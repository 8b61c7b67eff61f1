package app.detect

import com.altatix.projectmodel.machine.Candidate

/**
 * Enumerates plausible candidates of one host-tool kind within one [ProbeContext].
 */
interface CandidateFinder {
    /**
     * A plain, non-suspending call limited to the given context.
     */
    fun candidates(context: ProbeContext): List<Candidate>
}
