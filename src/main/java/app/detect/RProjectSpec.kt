/*
 * Declares the R ecosystem, marked by a DESCRIPTION or renv.lock file.
 */
package app.detect

class RProjectSpec : Ecosystem {
    override val id = "r"
    private val displayName = "R"
    override val rank = 85
    override val markerFiles = setOf("DESCRIPTION", "renv.lock")

    companion object
}
