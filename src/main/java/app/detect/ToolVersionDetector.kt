/*
 * Finds the pinned version for one tool id through ToolVersions and maps it through versionMapper,
 * which is the identity by default. It returns the result as an exact spec carrying the pin's
 * evidence.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.usage.ToolVersions
import com.altatix.projectmodel.version.Version

class ToolVersionDetector(
    private val toolId: String,
    private val versionMapper: (Version) -> Version = { it },
) : ProjectDetector<VersionSpec> {

    override fun detect(path: String, file: FileView): List<Decided<VersionSpec>> {
        // With no pin the list is empty, and otherwise it holds exactly one entry.
        return ToolVersions.detectKind(path, file, toolId)?.let { pin ->
            Decided<VersionSpec>(ExactSpec(versionMapper(pin.version)), pin.evidence)
        }.let { listOfNotNull(it) }
    }
}
