/*
 * Describes the Go ecosystem as constant data: its id, a rank of 40, and the marker files go.mod
 * and go.work, each returned unchanged by its getter.
 */
package app.detect;

import java.util.Set;

import kotlin.collections.SetsKt;

/** Go: {@code go.mod} or {@code go.work} at a subroot. */
public final class GoEcosystem implements Ecosystem {
    private final String id = "go";
    private final String displayName = "Go";
    /**
     * getRank hands this number back as is; any ordering by rank happens in the callers.
     */
    private final int rank = 40;
    private final Set<String> markerFiles = SetsKt.setOf("go.mod", "go.work");

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public Set<String> getMarkerFiles() {
        return markerFiles;
    }
}
