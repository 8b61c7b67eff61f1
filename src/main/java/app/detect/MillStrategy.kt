package app.detect

/**
 * Scala builds with Mill, detected by Mill's build files.
 */
internal class MillStrategy : Ecosystem {
    override val id = "mill"
    val label = "Mill"
    override val rank = 81
    override val markerFiles = Companion.markers
    /**
     * Only the versioned marker set adds .mill-version; the plain markers are the build files
     * alone.
     */
    val markersWithVersion = Companion.markers + ".mill-version"

    companion object {
        private val markers = setOf("build.mill", "build.sc")
    }
}
