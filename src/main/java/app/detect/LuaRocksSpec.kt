/*
 * Declares the LuaRocks ecosystem at rank 75, marked by files matching *.rockspec.
 */
package app.detect

class LuaRocksSpec : Ecosystem {
    override val id: String = "luarocks"
    private val displayName: String = "LuaRocks"
    override val rank: Int = 75
    private val globs: Set<String> = setOf("*.rockspec")

    /**
     * Returns the private glob set as the marker files.
     */
    override val markerFiles: Set<String> get() = globs

    companion object
}
