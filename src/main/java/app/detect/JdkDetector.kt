/*
 * Discovers JDK installations by gathering candidate directories from many sources and validating
 * each one. For a candidate, detect probes the directory itself and its immediate entries, each
 * both as-is and under macOS's Contents/Home, and keeps the first with an executable bin/java. A
 * match must also contain bin/javac. Version, vendor and early-access status come from the release
 * file when it is present, with the directory name and a `java -version` run as fallbacks, and a
 * legacy leading 1 is stripped from the version.
 */
package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.machine.JetBrainsSdks
import com.altatix.projectmodel.version.Version
import java.nio.file.Files
import java.nio.file.Path

/** Finds locally installed JDKs across OS conventions, version managers, and app bundles. */
class JdkDetector : BaseInstallDetector("jdk") {
    /**
     * Each finder labels its candidates with the given source name; the tool homes are read once
     * from the context's toolDirs and shared by the closures.
     */
    override fun sources(context: ProbeContext): List<CandidateFinder> {
        val tools = context.toolDirs
        return listOf(
            PathCandidateFinder("macOS") { it.resolve("Library/Java/JavaVirtualMachines") },
            PathCandidateFinder("your Library") { it.baseDir.resolve("Library/Java/JavaVirtualMachines") },
            PathCandidateFinder("SDKMAN") { tools.sdkmanHome.resolve("candidates/java") },
            PathCandidateFinder("Gradle") { tools.gradleHome.resolve("jdks") },
            PathCandidateFinder("IntelliJ") { it.baseDir.resolve(".jdks") },
            PathCandidateFinder("asdf") { tools.asdfHome.resolve("installs/java") },
            PathCandidateFinder("mise") { tools.miseDataDir.resolve("installs/java") },
            HomebrewCandidates(nameFilter = { it == "openjdk" || it.startsWith("openjdk@") }, subPath = "libexec/openjdk.jdk"),
            PathCandidateFinder("system") { it.resolve("usr/lib/jvm") },
            LocatedCandidates("JetBrains IDE") { probe ->
                JetBrainsSdks.readSdks(probe.baseDir)
                    .filter { it.type == "JavaSDK" }
                    .map { it.home }
            },
            LocatedCandidates("Android Studio") { listOf(it.resolve("Applications/Android Studio.app/Contents/jbr")) },
            PathCandidateFinder("jenv") { tools.jenvRoot.resolve("versions") },
            EnvVarCandidateSource("JAVA_HOME"),
            AncestorLocator("java"),
        )
    }

    override suspend fun detect(candidate: Candidate, context: ProbeContext): Install? {
        // Each layout that may hold the installation — the directory itself and macOS's `Contents/Home`.
        fun candidatesIn(home: Path): Sequence<Path> =
            sequenceOf(home, home.resolve("Contents/Home"))

        // The candidate directory and its entries (other than a bundle's `Contents`), each tried in
        // both layouts.
        val installHome = (sequenceOf(candidate.home) +
            context.listEntries(candidate.home)
                .asSequence()
                .filterNot { it.fileName.toString() == "Contents" })
            .flatMap(::candidatesIn)

        // The sequence is lazy, so directory entries are probed only until the first hit; for
        // candidate jdks with entry temurin-21 the order is jdks, jdks/Contents/Home, temurin-21,
        // temurin-21/Contents/Home.
        val home = installHome.firstOrNull { candidateHome ->
            context.asExecutable(candidateHome.resolve("bin/java")) != null
        } ?: return null

        val java = context.asExecutable(home.resolve("bin/java")) ?: return null
        // Requiring javac rejects installations that ship the java launcher alone.
        if (!Files.isRegularFile(home.resolve("bin/javac"))) return null

        val release = context.readTextOrNull(home.resolve("release"))

        // The `release` file's JAVA_VERSION is preferred; `java -version` is the fallback.
        val javaVersion = release?.let { MavenVersionFinder.releaseValue(it, "JAVA_VERSION") }
        val version = javaVersion?.replace('_', '.')?.let(Version::parse)
            ?: context.versionDetector.detectVersion(java, listOf("-version"))

        // Canonicalizing first means a symlinked candidate is named by its target; a path without
        // a last segment yields an empty name.
        val name = context.canonicalOr(candidate.home).fileName?.toString().orEmpty()
        val ea = listOf(javaVersion, name).filterNotNull().any(EA_PATTERN::containsMatchIn)

        return Install(
            kind = kind,
            version = version?.normalizeVersion(),
            home = context.canonicalOr(home).toString(),
            program = java.toString(),
            source = candidate.source,
            vendor = JdkVendors.resolveVendor(release, name),
            preRelease = ea,
        )
    }

    // Drops the legacy leading `1.` — `1.8.0` becomes `8.0`.
    private fun Version.normalizeVersion(): Version =
        if (major == 1 && parts.size > 1) Version(parts.drop(1)) else this

    private companion object {
        /**
         * Matches a case-insensitive ea that follows the start or a separator and precedes the
         * end, a separator or a digit, so 22-ea and jdk-23.ea5 match but leap does not.
         */
        private val EA_PATTERN = Regex("(?i)(^|[-.+_])ea($|[-.+_\\d])")
    }
}
