package app.detect

import com.altatix.client.response.LevelResponse

/**
 * Reads the recorded levels of one or more fact kinds as [LevelResponse]s, and formats them.
 */
interface LevelSource {
    /** The fact kinds this source reads levels for. */
    val kinds: Set<String>

    /** Other names this source's kinds are known under. */
    val aliases: Set<String>

    /**
     * Read this source's levels for the given context, one `LevelResponse` per level found.
     */
    suspend fun fetchLevels(context: LevelContext): List<LevelResponse>

    /** Format a level as text. */
    fun formatLevel(level: LevelResponse, value: String, text: String?): String
}
