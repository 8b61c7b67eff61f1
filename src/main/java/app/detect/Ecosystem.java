package app.detect;

import java.util.Set;

/**
 * One language / build-tool ecosystem this tool knows how to map.
 */
public interface Ecosystem {

    /** Stable short id, e.g. {@code "go"}. */
    String getId();

    /** Claim priority of this ecosystem. */
    int getRank();

    /** Filenames whose presence means this ecosystem lives at a subroot. */
    Set<String> getMarkerFiles();
}
