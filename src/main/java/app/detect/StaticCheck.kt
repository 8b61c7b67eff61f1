/*
 * Reports ready when the target path exists in the project, and otherwise missing with a preset
 * message and optional fix; needs are exposed as dependsOn.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse

class StaticCheck(
    override val key: String,
    private val label: String,
    private val target: String,
    private val missingMessage: String,
    private val fix: FixResponse?,
    private val impact: String = "blocks",
    private val needs: Set<String> = emptySet(),
) : Checker {
    override val dependsOn: Set<String>
        get() = needs

    override suspend fun check(project: ProjectContext): CheckResponse = if (project.paths.exists(target)) {
        CheckResponse(key, label, "ready", impact, "$target is there.", target)
    } else {
        // Missing results carry no file or line, only the fix.
        CheckResponse(key, label, "missing", impact, missingMessage, null, null, fix)
    }
}
