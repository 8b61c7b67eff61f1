/*
 * Declares the Bundler ecosystem, which a Gemfile marks, with rank 70.
 */
package app.detect

class BundlerProjectSpec : Ecosystem {
    override val id = "bundler"
    private val displayName = "Bundler"
    override val rank = 70
    override val markerFiles = setOf("Gemfile")
    private val primaryFiles = setOf("Gemfile", "Gemfile.lock", ".ruby-version")

    private companion object
}
