package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.version.Version

/**
 * Finds the JDK a project builds against: the build script's own toolchain call, read through the syntax tree,
 * then the toolchain managers' config files.
 */
internal object JdkToolchainDetector {
    /**
     * Returns null when only the fallback was chosen, which is recognised by its missing evidence
     * file.
     */
    fun detect(project: String, view: FileView): Decided<VersionSpec>? {
        val decided = chain.resolve(project, view).chosen
        // FallbackResolver always returns something; an empty evidence means nothing was actually found.
        return if (decided.evidence.file == null) null else decided
    }

    private val chain = FallbackResolver<VersionSpec>(
        detectors = listOf(
            DaemonPropertiesDetector(),
            BuildScriptDetector(),
            SdkmanDetector(),
            ToolVersionDetector("jdk", ::normalizeVersion),
            JavaVersionFileDetector(),
        ),
        fallback = Decided(ExactSpec(Version(emptyList())), Evidence(null, null, "")),
    )

    /** "toolchainVersion" in the Gradle daemon JVM criteria. */
    private class DaemonPropertiesDetector : ProjectDetector<VersionSpec> {
        override fun detect(path: String, view: FileView): List<Decided<VersionSpec>> {
            val file = PathUtils.join(path, "gradle/gradle-daemon-jvm.properties")
            val props = view.read(file) ?: return emptyList()
            val raw = MavenVersionFinder.propertyValue(props, "toolchainVersion") ?: return emptyList()
            // An unparsable toolchainVersion gives no result from this file.
            val version = Version.parse(raw) ?: return emptyList()
            return listOf(
                Decided(
                    value = ExactSpec(normalizeVersion(version)),
                    evidence = Evidence(file, MavenVersionFinder.propertyLine(props, "toolchainVersion"), "Gradle's daemon JVM criteria"),
                ),
            )
        }
    }

    /** `jvmToolchain(25)` / `languageVersion = JavaLanguageVersion.of(25)` in a build script. */
    private class BuildScriptDetector : ProjectDetector<VersionSpec> {
        override fun detect(path: String, view: FileView): List<Decided<VersionSpec>> {
            // Only a PathUtils view can list build scripts; any other FileView gets no result from
            // this detector.
            val files = (view as? PathUtils)?.listFiles(path) ?: return emptyList()
            // Build scripts at most one directory deep, plus convention plugins under `buildSrc/` and
            // `build-logic/`; shallowest first.
            val buildScripts = files
                .filter { it.endsWith(".gradle.kts") || it.endsWith(".gradle") }
                .filter { it.count { ch -> ch == '/' } <= 1 || it.startsWith("buildSrc/") || it.startsWith("build-logic/") }
                .sortedWith(compareBy({ it.depth() }, { it }))
                .take(40)
            // The first script that yields a version wins, so a root `build.gradle.kts` beats
            // `app/build.gradle.kts`; later scripts are never read.
            for (name in buildScripts) {
                detectInBuildScript(PathUtils.join(path, name), view)?.let { return listOf(it) }
            }
            return emptyList()
        }

        private fun detectInBuildScript(file: String, view: FileView): Decided<VersionSpec>? {
            val script = view.read(file) ?: return null
            // A cheap substring check that skips parsing scripts that mention neither marker; the
            // exact name match happens on the tree.
            if (toolchainMarkers.none { it in script }) return null
            val language = if (file.endsWith(".kts")) "kotlin" else "groovy"
            // A script that fails to parse counts as having no toolchain, and the next script is
            // tried.
            val tree = runCatching { SyntaxParser.parseScript(language, script) }.getOrNull() ?: return null

            // The toolchain call: `jvmToolchain(25)` or a `languageVersion = JavaLanguageVersion.of(25)`
            // argument; its first numeric child holds the version.
            tree.root().descendants().filter { matchesToolchainCall(tree, it) }.forEach { call ->
                val argument = call.arguments().firstOrNull { arg ->
                    arg.arguments().isEmpty() && tree.text(arg).trim().trim('\'', '"').toIntOrNull() != null
                } ?: return@forEach
                // Only an integer literal qualifies, so `of(libs.versions.jdk)` is passed over; a
                // quoted "21" is accepted once its quotes are trimmed.
                val version = Version.parse(tree.text(argument).trim().trim('\'', '"')) ?: return@forEach
                return Decided(
                    value = ExactSpec(normalizeVersion(version)),
                    evidence = Evidence(file, call.line(), "a toolchain in ${file.substringAfterLast('/')}"),
                )
            }
            return null
        }

        // Names, not substrings: `jvmToolchain` also matches `jvmToolchainExtras`. A call that wraps
        // another toolchain call is skipped in favour of the inner one.
        private fun matchesToolchainCall(tree: SyntaxTree, node: SyntaxNode): Boolean =
            node.arguments().isNotEmpty() && toolchainPrefixes.any { tree.text(node).startsWith(it) } &&
                node.arguments().none { arg ->
                    arg.arguments().isNotEmpty() && toolchainPrefixes.any { tree.text(arg).startsWith(it) }
                }

        companion object {
            private val toolchainMarkers = setOf("jvmToolchain", "JavaLanguageVersion.of")
            /**
             * Four prefixes, such as "jvmToolchain(" and "jvmToolchain ", so a Groovy call without
             * parentheses also matches.
             */
            private val toolchainPrefixes = toolchainMarkers.flatMap { listOf("$it(", "$it ") }

            private fun String.depth(): Int = count { it == '/' }
        }
    }

    /** SDKMAN's `.sdkmanrc`: `java=25.0.1-tem`. */
    private class SdkmanDetector : ProjectDetector<VersionSpec> {
        override fun detect(path: String, view: FileView): List<Decided<VersionSpec>> {
            // The first ancestor whose `.sdkmanrc` is readable and has a parsable `java` entry
            // wins; otherwise the search moves to the next ancestor.
            for (dir in view.ancestors(path)) {
                val file = PathUtils.join(dir, ".sdkmanrc")
                val props = view.read(file) ?: continue
                val raw = MavenVersionFinder.propertyValue(props, "java") ?: continue
                val version = Version.parse(raw) ?: continue
                return listOf(
                    Decided(
                        value = ExactSpec(normalizeVersion(version)),
                        evidence = Evidence(file, MavenVersionFinder.propertyLine(props, "java"), "SDKMAN's .sdkmanrc"),
                    ),
                )
            }
            return emptyList()
        }
    }

    /** A `.java-version` file. */
    private class JavaVersionFileDetector : ProjectDetector<VersionSpec> {
        override fun detect(path: String, view: FileView): List<Decided<VersionSpec>> {
            for (dir in view.ancestors(path)) {
                val file = PathUtils.join(dir, ".java-version")
                val raw = view.read(file) ?: continue
                // The whole file, trimmed, must parse as a version, which is why the evidence line
                // is always 1.
                val version = Version.parse(raw.trim()) ?: continue
                return listOf(
                    Decided(
                        value = ExactSpec(normalizeVersion(version)),
                        evidence = Evidence(file, 1, ".java-version"),
                    ),
                )
            }
            return emptyList()
        }
    }

    /**
     * "1.8" → 8: the legacy `1.x` scheme is reduced to its second part; other versions keep only their major.
     */
    private fun normalizeVersion(version: Version): Version {
        // "1.8" gives 8, "17.0.2" gives 17, and a bare "1" stays 1 through the getOrElse default.
        val major = if (version.major == 1) version.parts.getOrElse(1) { 1 } else version.major
        return Version(listOf(major))
    }
}
