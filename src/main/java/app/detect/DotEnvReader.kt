package app.detect

import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Reads a project directory's `.env` file and merges its entries over the
 * host's default environment.
 */
class DotEnvReader(private val host: InstallSource) {

    suspend fun loadEnv(path: Path): Map<String, String> {
        val defaults = host.readEnvDefaults()
        // The file is read on the IO dispatcher and is interrupted if the coroutine is cancelled.
        val fromDotEnv = runInterruptible(Dispatchers.IO) { readDotEnv(path) }
        // On a key clash, the .env value replaces the host default.
        return defaults + fromDotEnv
    }

    /** Parses `<path>/.env` with [DotEnvParser]. */
    private fun readDotEnv(path: Path): Map<String, String> {
        return DotEnvParser.loadEnvFile(path.resolve(".env"))
    }
}
