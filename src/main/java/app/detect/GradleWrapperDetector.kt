/*
 * Yields "./gradlew", citing the script path as evidence, when a gradlew file exists directly
 * under the project path; otherwise returns an empty list.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/** Gradle's own wrapper script in the project. */
internal class GradleWrapperDetector : ProjectDetector<String> {
    override fun detect(path: String, view: FileView): List<Decided<String>> {
        val gradlew = PathUtils.join(path, "gradlew")
        return if (view.exists(gradlew)) {
            // The line is null because the file's presence, not any line in it, is the evidence.
            listOf(Decided("./gradlew", Evidence(gradlew, null, "the build's own Gradle wrapper")))
        } else {
            emptyList()
        }
    }
}
