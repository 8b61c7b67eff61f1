package app.detect;

import com.altatix.client.response.CheckResponse;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.coroutines.Continuation;

/**
 * One fact a checkup probes for a project.
 */
public interface Checker {
    /** The key this probe is indexed by. */
    String getKey();

    /**
     * Paths to skip; default empty.
     */
    default Set<String> getExcludedPaths() {
        // By default nothing is excluded, so every path is probed unless an implementation
        // overrides this.
        return SetsKt.emptySet();
    }

    /** Run the check against a project. */
    Object check(ProjectContext project, Continuation<? super CheckResponse> continuation);
}
