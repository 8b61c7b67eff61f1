package app.detect;

import com.altatix.projectmodel.machine.Candidate;

import java.util.List;

/**
 * Enumerates plausible candidates of one host-tool kind within one {@link ProbeContext}.
 */
public interface CandidateFinder {
    /**
     * A plain, non-suspending call limited to the given context.
     */
    List<Candidate> candidates(ProbeContext context);
}
