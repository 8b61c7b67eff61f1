package app.detect

import com.altatix.client.response.CheckResponse

/**
 * A check whose answer is fixed when it is built: it always reports a mismatch that weakens
 * rather than blocks, with the given message and location.
 */
class WeakenedCheck(
    override val key: String,
    private val summary: String,
    private val message: String,
    private val file: String?,
    private val line: Int?,
) : Checker {
    /**
     * The project is ignored, so every call returns the same response.
     */
    override suspend fun check(project: ProjectContext) = CheckResponse(
        key = key,
        label = summary,
        state = "mismatched",
        impact = "weakens",
        message = message,
        file = file,
        line = line,
    )
}
