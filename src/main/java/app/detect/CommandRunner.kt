package app.detect

import java.nio.file.Path

/**
 * Runs a command in a directory and yields its output.
 */
interface CommandRunner {
    /**
     * A suspending call; it returns the output.
     */
    suspend fun run(path: Path, args: List<String>): String?
}
