/*
 * Picks the command that runs Gradle or Maven for a project directory: each of the two fallback
 * resolvers is given a wrapper detector and a decided plain command ("gradle" or "mvn") whose
 * evidence names no file. The public functions are thin views over one resolution: the value, the
 * whole result, or the parent directory of the chosen evidence's file.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.Resolution

object BuildToolResolver {
    private val gradleResolver = FallbackResolver(
        listOf(GradleWrapperDetector()),
        Decided("gradle", Evidence(null, null, "no wrapper: the installed Gradle")),
    )
    private val mavenResolver = FallbackResolver(
        listOf(WrapperLocator()),
        Decided("mvn", Evidence(null, null, "no wrapper: the installed Maven")),
    )

    fun gradle(path: String, reader: FileView): Resolution<String> = gradleResolver.resolve(path, reader)

    /**
     * Unlike gradle(), this skips the fallback, so it returns null when the detector yields
     * nothing; it takes only the first detection's value.
     */
    fun gradleWrapper(path: String, reader: FileView): String? =
        GradleWrapperDetector().detect(path, reader).firstOrNull()?.value

    fun gradleTool(path: String, reader: FileView): String = gradle(path, reader).value

    fun maven(path: String, reader: FileView): Resolution<String> = mavenResolver.resolve(path, reader)

    fun mavenTool(path: String, reader: FileView): String = maven(path, reader).value

    // parent of the file the chosen Maven evidence points at, if it names one
    fun mavenWrapperDir(path: String, reader: FileView): String? =
        maven(path, reader).chosen.evidence.file?.let(PathUtils::parentDir)
}
