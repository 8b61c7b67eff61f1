package app.detect

/**
 * One language / build-tool ecosystem this tool knows how to map.
 */
interface Ecosystem {

    /** Stable short id, e.g. `"go"`. */
    val id: String

    /** Claim priority of this ecosystem. */
    val rank: Int

    /** Filenames whose presence means this ecosystem lives at a subroot. */
    val markerFiles: Set<String>
}
