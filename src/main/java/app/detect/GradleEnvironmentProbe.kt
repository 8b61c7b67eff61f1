/*
 * Builds the environment report for a Gradle project. It detects the JDK the build asks for and
 * resolves which installed JDK to use. It also reads settings plugins, the wrapper properties and
 * the version catalog through context.paths, and asks the host whether a gradle program resolves.
 * These results feed both the facets (JDK, Gradle and, only when a catalog version is found,
 * Kotlin) and the list of checks, which checkAll runs. The same jdkTool request backs the JDK
 * selection, the JDK-related checks and the response's choice.
 */
package app.detect

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.gradle.GradleSettings
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

class GradleEnvironmentProbe : Check {
    override val kinds = setOf("gradle")

    override suspend fun fetchEnvironment(context: ProjectContext): EnvironmentResponse {
        val project = context.project
        val dir = project.dir
        val paths = context.paths

        val jdk = JdkToolchainDetector.detect(dir, paths)

        val jdkTool = ToolRequest("jdk", "JDK", jdk, lenient = true)
        val jdkSelection = jdkTool.resolve(context)

        val gradlew = PathUtils.join(dir, "gradlew")
        // Only the presence of gradlew is tested here; it decides both the Gradle facet state and
        // which of the two wrapper-related checks is built below.
        val hasWrapper = paths.exists(gradlew)

        // The Kotlin script settings file wins: the search stops at the first name that can be
        // read and parses to non-null settings.
        val settings = listOf("settings.gradle.kts", "settings.gradle").firstNotNullOfOrNull { name ->
            paths.read(PathUtils.join(dir, name))?.let { GradleSettings.parse(name, it) }
        }
        // A substring match on each plugin id; with no settings file this is false, so a missing
        // JDK then counts as blocking.
        val foojay = settings?.plugins.orEmpty().any { "foojay-resolver" in it.id }

        val wrapperPropsRef = PathUtils.join(dir, "gradle/wrapper/gradle-wrapper.properties")
        // Null when the properties file cannot be read or versionAfter finds no version after
        // "gradle-".
        val gradleVersion = paths.read(wrapperPropsRef)
            ?.let { MavenVersionFinder.versionAfter(it, "gradle-") }

        // Kotlin version lives in gradle/libs.versions.toml under any of several version-catalog key names;
        // null when there's no catalog or no such key
        val catalogRef = "gradle/libs.versions.toml"
        // A catalog that fails to parse is swallowed by runCatching and treated like a missing
        // one, so bad TOML never fails the probe.
        val kotlinVersion = paths.read(PathUtils.join(dir, catalogRef))?.let { catalog ->
            val versions = runCatching { tomlMapper.readTree(catalog) }.getOrNull()?.path("versions")
                ?: return@let null
            // Keys are tried in order, so "kotlin" wins over the others; a key whose value is not
            // a string, such as a table, is skipped.
            listOf("kotlin", "kotlin-version", "kotlinVersion").firstNotNullOfOrNull { key ->
                versions.path(key).takeIf(JsonNode::isString)?.asString()
            }
        }

        val decidedJdk = jdk?.value
        val jdkSpecText = decidedJdk?.text
        val jdkVersionText = decidedJdk?.version
        val requirementSource = jdk?.evidence?.file
        val requirementLine = jdk?.evidence?.line
        val chosenInstall = jdkSelection.chosenInstall
        val installedText = chosenInstall?.version?.toString()
        // The null test comes first, so isChosenFit is consulted only when some install was
        // chosen.
        val installState = when {
            jdkSelection.chosenInstall == null -> "missing"
            jdkSelection.isChosenFit -> "ready"
            else -> "mismatched"
        }

        val toolchain = ToolchainResolver().resolve(context, "jdk", "JDK", jdkVersionText)
        val findingPeer = "java"
        val findingPeerName = "java and ./gradlew"

        val gradleInstalled = context.host.resolvePath("gradle") != null
        // Either a wrapper or a gradle resolvable on the host counts as ready; the wrapper jar is
        // checked separately.
        val gradleState = if (hasWrapper || gradleInstalled) "ready" else "missing"
        // For example, a readable wrapper version 8.5 gives "8.5 (wrapper)"; gradlew without a
        // version found gives "wrapper"; with neither a wrapper nor an installed Gradle, the facet
        // has no version.
        val gradleVersionText = when {
            gradleVersion != null -> "$gradleVersion (wrapper)"
            hasWrapper -> "wrapper"
            gradleInstalled -> "installed"
            else -> null
        }

        // listOfNotNull drops the terminal-jdk check when it does not apply; the needs and
        // requires sets tie later checks to the ids "jdk" and "wrapper".
        val checks = listOfNotNull(
            FullCheck(
                "jdk", jdkTool, toolchain,
                if (foojay) "weakens" else "blocks",
                if (foojay) "Gradle downloads the one it asks for itself (the foojay toolchain resolver), the first build taking longer"
                else "Its toolchain fails to resolve until one is installed",
            ),
            EnvironmentCheck("java-home", jdkTool, "Gradle"),
            EnvVarCheck("terminal-java-home", "JAVA_HOME", "JDK", findingPeer, findingPeerName),
            // the terminal mismatch only matters when the JDK was not pinned by a toolchain or the daemon
            if (jdk != null && jdk.evidence.why.let { "toolchain" !in it && "daemon" !in it })
                VersionMismatchCheck("terminal-jdk", jdkTool, "./gradlew", "JAVA_HOME")
            else null,
            ExecutableCheck("wrapper", gradlew, setOf("jdk")),
            if (hasWrapper) {
                // Built only when gradlew exists, since a missing jar matters only to a wrapper
                // that is there.
                val jarRef = "gradle/wrapper/gradle-wrapper.jar"
                StaticCheck(
                    "wrapper-jar", "Wrapper jar", PathUtils.join(dir, jarRef),
                    "gradlew is there but its jar is not ($jarRef), so it cannot start Gradle.",
                    ShellFix.fixForCommand("Write the wrapper again", dir, "gradle", "wrapper"),
                    needs = setOf("wrapper"),
                )
            } else {
                // The search starts at the parent of dir, so the project's own directory is not
                // counted; the hint's extra clause also needs dir to be non-empty.
                val wrapperUpstream = paths.ancestors(PathUtils.parentDir(dir)).any { paths.exists(PathUtils.join(it, "gradlew")) }
                ProgramCheck(
                    "gradle", "Gradle", listOf("gradle"),
                    hint = "This build has no wrapper (gradlew), so it runs with an installed Gradle, and none is installed" +
                        if (wrapperUpstream && dir.isNotEmpty()) "; the build above has a wrapper it could run with." else ".",
                    fix = ShellFix.fixForCommand("Install Gradle", dir, "brew", "install", "gradle"),
                    requires = setOf("jdk"),
                )
            },
        )

        return EnvironmentResponse(
            projectId = project.id,
            facets = listOfNotNull(
                FacetResponse(
                    id = "jdk", label = "JDK",
                    version = installedText,
                    required = jdkSpecText,
                    state = installState,
                    sourceFile = requirementSource, sourceLine = requirementLine,
                    via = chosenInstall?.let { listOfNotNull(it.vendor, it.source, jdkSelection.describeChoice()).joinToString(" · ") },
                ),
                FacetResponse(
                    id = "gradle", label = "Gradle",
                    version = gradleVersionText,
                    state = gradleState,
                    sourceFile = if (gradleVersion != null) wrapperPropsRef else null,
                ),
                kotlinVersion?.let {
                    // State is fixed at "ready" because nothing here checks a Kotlin install; the
                    // facet only reports the catalog's version and where it came from.
                    FacetResponse(
                        id = "kotlin", label = "Kotlin", version = it, state = "ready",
                        sourceFile = PathUtils.join(dir, catalogRef),
                    )
                },
            ),
            choice = jdkSelection.toResponse(jdkTool),
            checks = checkAll(context, checks),
        )
    }

    companion object {
        /**
         * One mapper is shared by every probe instance through the companion.
         */
        private val tomlMapper = TomlMapper.builder().build()
    }
}
