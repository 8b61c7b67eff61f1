/*
 * Reports what a Maven project needs to build and whether the machine provides it.
 * fetchEnvironment first has findJdkVersion read the pom's compiler properties. That result feeds
 * the JDK request, the JDK check and the JDK facet's required text and source location. Next it
 * looks for a wrapper directory. Whether one exists decides if the checks and the Maven facet
 * refer to ./mvnw or to an installed mvn. The response holds a JDK facet and a Maven facet, the
 * selection of a JDK install, and the results of running every check through checkAll.
 */
package app.detect

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.version.Version

/**
 * The environment a Maven build needs, and whether it can be met: the Java version the pom
 * asks for (a [VersionSpec]), the Maven wrapper if the repo ships one, and the Java / Maven
 * on PATH that a terminal run there would use.
 */
class MavenEnvironmentProbe : Check {
    override val kinds = setOf("maven")

    override suspend fun fetchEnvironment(ctx: ProjectContext): EnvironmentResponse {
        val project = ctx.project
        val paths = ctx.paths

        // Null when there is no pom or no listed property resolves to a parsable version; the
        // facet's required text and source location are then null too.
        val requestedSpec = findJdkVersion(project.manifest, PomResolver(paths))
        val requestedJdk = ToolRequest("jdk", "JDK", requestedSpec, lenient = true)
        val selection = requestedJdk.resolve(ctx)

        val wrapperDir = BuildToolResolver.mavenWrapperDir(project.dir, paths)

        val wrapperProperties = wrapperDir
            ?.let { PathUtils.join(it, ".mvn/wrapper/maven-wrapper.properties") }
        // Each step may yield null, leaving wrapperVersion null: there is no wrapper, the
        // properties file cannot be read, or nothing follows the apache-maven- marker.
        val wrapperVersion = wrapperProperties
            ?.let { paths.read(it) }
            ?.let { MavenVersionFinder.versionAfter(it, "apache-maven-") }

        // The wrapper and maven checks declare the jdk check as a requirement.
        val checks = listOfNotNull(
            FullCheck(
                "jdk",
                requestedJdk,
                ToolchainResolver().resolve(ctx, "jdk", "JDK", requestedSpec?.value?.version),
                note = "javac cannot compile for a newer release than its own",
            ),
            EnvVarCheck("terminal-java-home", "JAVA_HOME", "JDK", "java",
                "java and ${if (wrapperDir != null) "./mvnw" else "mvn"}"),
            VersionMismatchCheck("terminal-jdk", requestedJdk,
                if (wrapperDir != null) "./mvnw" else "mvn", "JAVA_HOME"),
            // A wrapped build names the tool to run; an unwrapped one must work with whatever is on PATH.
            if (wrapperDir != null) ExecutableCheck("wrapper", PathUtils.join(wrapperDir, "mvnw"), setOf("jdk"))
            else ProgramCheck("maven", "Maven", listOf("mvn"),
                hint = "This build has no wrapper (mvnw), so it runs with an installed Maven, and none is installed.",
                fix = ShellFix.fixForCommand("Install Maven", project.dir, "brew", "install", "maven"),
                requires = setOf("jdk")),
        )

        val jdkInstall = selection.chosenInstall

        return EnvironmentResponse(
            projectId = project.id,
            facets = listOf(
                FacetResponse(
                    id = "jdk",
                    label = "JDK",
                    version = jdkInstall?.version?.toString(),
                    required = requestedSpec?.value?.text,
                    state = when {
                        // The state is missing when no install was chosen, ready when the chosen
                        // install fits the request, and otherwise mismatched.
                        jdkInstall == null -> "missing"
                        selection.isChosenFit -> "ready"
                        else -> "mismatched"
                    },
                    sourceFile = requestedSpec?.evidence?.file,
                    sourceLine = requestedSpec?.evidence?.line,
                    via = jdkInstall?.let { listOfNotNull(it.vendor, it.source, selection.describeChoice()).joinToString(" · ") },
                ),
                FacetResponse(
                    id = "maven",
                    label = "Maven",
                    version = when {
                        // If versionAfter yields 3.9.6, the version shows as "3.9.6 (wrapper)".
                        wrapperVersion != null -> "$wrapperVersion (wrapper)"
                        wrapperDir != null -> "wrapper"
                        ctx.host.resolvePath("mvn") != null -> "installed"
                        else -> null
                    },
                    required = null,
                    state = when {
                        // A wrapper alone counts as ready even when no mvn is on PATH.
                        !(wrapperDir != null || ctx.host.resolvePath("mvn") != null) -> "missing"
                        else -> "ready"
                    },
                    sourceFile = wrapperProperties.takeIf { wrapperVersion != null },
                ),
            ),
            choice = selection.toResponse(requestedJdk),
            checks = checkAll(ctx, checks),
        )
    }

    // The JDK version the pom's properties ask for, with the pom that sets it as evidence.
    private fun findJdkVersion(manifest: String, pom: PomResolver): Decided<VersionSpec>? {
        val rootPom = pom.loadPom(manifest) ?: return null
        // The list order sets priority: release, then source, then java.version; the first key
        // that resolves and parses wins.
        for (key in mavenVersionKeys) {
            val (owner, value) = pom.resolveProperty(rootPom, key) ?: continue
            val version = Version.parse(value) ?: continue
            // java.version is commonly "1.8"; a minimum of 1.x means Java x.
            val major = if (version.major == 1 && version.parts.size > 1)
                Version(version.parts.drop(1)) else version
            // Only the major is kept, so "17.0.2" becomes a minimum of 17; the evidence line is
            // null if the owning pom has no line recorded for the key.
            return Decided(
                MinVersionRequirement(Version(listOf(major.major))),
                Evidence(owner.path, owner.propertyLines[key], "<$key> in the pom"),
            )
        }
        return null
    }

    companion object {
        private val mavenVersionKeys = listOf(
            "maven.compiler.release",
            "maven.compiler.source",
            "java.version",
        )
    }
}
