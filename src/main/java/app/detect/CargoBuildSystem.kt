/*
 * Declares the Cargo ecosystem, with id "cargo" and rank 30, recognised by a Cargo.toml marker
 * file.
 */
package app.detect

import tools.jackson.dataformat.toml.TomlMapper

class CargoBuildSystem : Ecosystem {
    override val id = "cargo"
    private val displayName = "Cargo"
    override val rank = 30

    override val markerFiles = setOf("Cargo.toml")

    companion object {
        private val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }

}
