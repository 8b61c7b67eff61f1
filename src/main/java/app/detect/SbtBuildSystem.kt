/*
 * Declares the sbt ecosystem, with id "sbt" and rank 80, detected through a build.sbt marker file.
 */
package app.detect

class SbtBuildSystem : Ecosystem {
    override val id: String = "sbt"
    private val buildSystemName = "sbt"
    override val rank = 80
    override val markerFiles: Set<String> = setOf("build.sbt")
    private val buildFiles = setOf("build.sbt", "project/build.properties")

    companion object
}
