/*
 * Reports the JDK that Gradle itself is pinned to through `org.gradle.java.home`, as at most one
 * forced usage, and nothing for other build tools. It gathers up to two file/content pairs: the
 * Gradle home's properties file, then the first candidate directory whose file sets the key. The
 * first pair that yields a value becomes the result.
 */
package app.detect

import com.altatix.projectmodel.usage.Usage

/**
 * Gradle's own `org.gradle.java.home`: the JDK Gradle runs on. Read from the Gradle home's
 * `gradle.properties` first, then from the first candidate directory whose `gradle.properties`
 * sets it.
 */
class GradlePropertiesUsages : UsageFinder {

    override fun findUsages(ctx: UsageContext): List<Usage> {
        if (ctx.buildTool != BUILD_GRADLE) return emptyList()

        val points = buildList {
            val home = ctx.toolDirs.gradleHome.resolve(GRADLE_PROPS)
            ctx.readSmallFile(home)?.let { add(ctx.displayPath(home) to it) }
            for (dir in ctx.listCandidates()) {
                val file = ctx.joinPath(dir, GRADLE_PROPS)
                val content = ctx.files.read(file) ?: continue
                // Candidates without the key are skipped, so the loop stops only at one that sets
                // it.
                if (MavenVersionFinder.propertyValue(content, "org.gradle.java.home") == null) continue
                add(file to content)
                break
            }
        }
        // The home file was added even without the key, so mapNotNull drops it there, and
        // firstOrNull lets a home setting hide any candidate's; for example, an empty home file
        // plus a candidate setting /opt/jdk17 gives one usage from the candidate.
        return points.asSequence().mapNotNull { (file, content) ->
            val value = MavenVersionFinder.propertyValue(content, "org.gradle.java.home") ?: return@mapNotNull null
            Usage(
                kind = "jdk",
                weight = Usage.FORCED,
                why = "Gradle runs on it (org.gradle.java.home)",
                home = ctx.resolveUserPath(value),
                file = file,
                line = MavenVersionFinder.propertyLine(content, "org.gradle.java.home"),
            )
        }.firstOrNull()?.let(::listOf) ?: emptyList()
    }

    private companion object {
        const val GRADLE_PROPS = "gradle.properties"
        const val BUILD_GRADLE = "gradle"
    }
}
