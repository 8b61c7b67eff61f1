package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Resolution

/**
 * Runs [detectors] in precedence order: the first decision any of them makes is chosen and every
 * later one is passed over. When none decides, [fallback] is chosen with nothing passed over.
 */
class FallbackResolver<T>(
    private val detectors: List<ProjectDetector<T>>,
    private val fallback: Decided<T>,
) {
    fun resolve(path: String, view: FileView): Resolution<T> {
        val decisions = detectors.flatMap { it.detect(path, view) }
        if (decisions.isEmpty()) return Resolution(fallback, emptyList())
        return Resolution(decisions.first(), decisions.drop(1))
    }
}
