/*
 * Declares Composer as an ecosystem with rank 60, recognised by a composer.json marker file.
 */
package app.detect

internal class ComposerEcosystem : Ecosystem {
    override val id = "composer"
    private val displayName = "Composer"
    override val rank = 60
    override val markerFiles = setOf("composer.json")
    private val manifestAndLockFiles = setOf("composer.json", "composer.lock")

    private companion object
}
