package app.detect

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * Reads the version a runtime tool reports for itself.
 */
interface VersionDetector {
    /**
     * A suspending call that completes with the Version the executable reports.
     */
    suspend fun detectVersion(executable: Path, args: List<String>): Version?
}
