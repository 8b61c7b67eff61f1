package app.detect

import com.altatix.projectmodel.machine.Install
import java.nio.file.Path

/**
 * Where install detection gets its raw inputs (installs of a tool, path resolution, the user's home
 * and the environment).
 */
interface InstallSource {
    /** Installs of [tool]; [root] is optional. */
    suspend fun findInstalls(tool: String, root: Path? = null): List<Install>

    /** Resolve the program [value] on PATH; null when it is absent. */
    fun resolvePath(value: String): Path?

    /** The user's home directory. */
    val home: Path
        get() = Path.of(System.getProperty("user.home"))

    /** Fetch the environment; empty by default. */
    suspend fun readEnvSafe(): Map<String, String> = emptyMap()

    /** Environment defaults; empty by default. */
    suspend fun readEnvDefaults(): Map<String, String> = emptyMap()

    /** Cleanup hook. */
    fun release()
}
