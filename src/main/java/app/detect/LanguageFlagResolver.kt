package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.Bazelrc
import com.altatix.projectmodel.level.Splice

// Language levels come from flags written into the workspace's `.bazelrc` and the rc files it imports:
// `--cxxopt=-std=...` / `--conlyopt=-std=...` and their `--host_` forms for a C or C++ standard, and
// `--java_language_version` / `--tool_java_language_version` for a Java source level. The "where it is
// set" is the flag's site in the rc text itself (its file and line).
class LanguageFlagResolver : LevelSource {

    override val kinds = setOf("bazel")
    override val aliases = setOf("cpp", "c", "java")

    // Reads and parses `.bazelrc`. No rc file, or none of these C/C++/Java flags and no matching
    // sources, just yields an empty list.
    override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
        val rcPath = PathUtils.join(context.projectDir, ".bazelrc")
        val primary = context.files.read(rcPath)?.let { rcPath to Bazelrc(it) }

        // The rc files named by the root file's imports (at most eight) are read from the workspace too;
        // their own imports are not followed.
        val docs = listOfNotNull(primary) + (primary?.second?.workspaceImports() ?: emptyList())
            .take(8).mapNotNull { rel ->
                val path = PathUtils.join(context.projectDir, rel)
                context.files.read(path)?.let { path to Bazelrc(it) }
            }

        val sources = context.resolveFiles()
        // A path without a dot yields "", so it matches no language; "src/a.cc" gives "cc".
        val extensions = sources.map { it.substringAfterLast('.', "") }.toSet()
        // Extensions are compared case-sensitively, and ".h" is not in the C++ set, so a tree of
        // only ".h" headers counts as neither C nor C++.
        val hasCpp = extensions.any { it in cppExtensions }

        val levels = mutableListOf<LevelResponse>()

        // The cpp and c passes only differ in which flag pair they read and the keys/labels they report,
        // so one parameterized pass covers both. cpp is tried first.
        for (cpp in listOf(true, false)) {
            val names = if (cpp) CXXOPT_NAMES else CONLYOPT_NAMES
            val hits = docs.map { (file, rc) -> file to rc.findSites(names, "-std=") }
                .filter { it.second.isNotEmpty() }
            // Without a flag a language still gets a row when the sources contain it; plain C only
            // counts when there are no C++ sources.
            if (hits.isEmpty() && !(if (cpp) hasCpp else extensions.contains("c") && !hasCpp)) continue

            // Docs hold the root file first and then its imports in listed order, so a flag in
            // `.bazelrc` wins over one in an import, and only the first site's value is reported.
            val (primaryFile, sites) = hits.firstOrNull() ?: (null to emptyList())
            val value = sites.firstOrNull()?.value
            val standard = value?.let { StandardCatalog.findBySpelling(it) }
            // The standards this compiler actually answers, derived by probing.
            val probed = StandardCatalog.probeStandards(context, cpp)
            levels += LevelResponse(
                if (cpp) "cpp" else "c",
                if (cpp) "C++" else "C",
                value,
                standard?.first?.label ?: value ?: "default",
                primaryFile,
                sites.firstOrNull()?.line,
                primaryFile ?: rcPath,
                StandardCatalog.buildOptionsSpelled(
                    cpp,
                    standard?.second ?: false,
                    probed,
                    StandardCatalog.findCompilerName(context, cpp),
                ),
                if (primaryFile == null) "Set nowhere: the compiler's own default applies"
                else "--" + (if (cpp) "cxxopt" else "conlyopt") + " and its --host_ twin",
            )
        }

        // Java: the source level the rc files pin.
        val javaSources = docs.map { (file, rc) -> file to rc.findSites(javaLanguageVersionFlags, null) }
            .filter { it.second.isNotEmpty() }
        if (javaSources.isNotEmpty() || "java" in extensions) {
            val (primaryFile, sourceSites) = javaSources.firstOrNull() ?: (null to emptyList())
            val sourceSite = sourceSites.firstOrNull()
            val major = sourceSite?.value?.let { JdkVersions.parseJvmTarget(it) }
            // If the value does not parse as a major version, the raw text is still reported as
            // current, but the label falls back to "default".
            val currentValue = major?.toString() ?: sourceSite?.value
            val currentLabel = major?.let { "Java $it" } ?: "default"
            // The offered levels, each with its last two fields cleared.
            val options = JdkVersions.jdkLevelOptions(emptyList(), false)
                .map { it.copy(it.component1(), it.component2(), null, null) }

            levels += LevelResponse(
                "java",
                "Java",
                currentValue,
                currentLabel,
                primaryFile,
                sourceSites.firstOrNull()?.line,
                primaryFile ?: rcPath,
                options,
                if (primaryFile == null) "Set nowhere: Bazel's default Java language version applies"
                else "--java_language_version, its --tool_ twin and a remotejdk runtime",
            )
        }

        return levels
    }

    // Apply a chosen level to the file's text and return the updated text. Every existing flag form for
    // that language is edited; when there is none, a `build` pair is appended.
    override fun formatLevel(response: LevelResponse, value: String, contents: String?): String {
        // A missing file is treated as empty text, so the `build` pair below becomes its whole
        // content.
        val contents = contents.orEmpty()
        val rc = Bazelrc(contents)
        // For Java the `remotejdk_` runtime flags are rewritten alongside the language version flags.
        val splices = if (response.key == "java") {
            // Only runtime flags whose value carries the `remotejdk_` prefix are touched; other
            // runtime settings are left as written.
            rc.findSites(javaLanguageVersionFlags, null).map { it.splice(value) } +
                rc.findSites(javaRuntimeVersionFlags, "remotejdk_").map { it.splice(value) }
        } else {
            val names = if (response.key == "cpp") CXXOPT_NAMES else CONLYOPT_NAMES
            rc.findSites(names, "-std=").map { it.splice(value) }
        }
        // If any site exists, every one in this text is rewritten in place and nothing is
        // appended, even when only the host form was present.
        if (splices.isNotEmpty()) return Splice.spliceText(contents, splices)

        val defaults = when (response.key) {
            "java" -> "build --java_language_version=$value\nbuild --tool_java_language_version=$value\n"
            "cpp" -> "build --cxxopt=-std=$value\nbuild --host_cxxopt=-std=$value\n"
            else -> "build --conlyopt=-std=$value\nbuild --host_conlyopt=-std=$value\n"
        }
        // The trailing newline keeps the first appended line from joining the file's last line.
        return TextLines.ensureTrailingNewline(contents) + defaults
    }

    companion object {
        // Bazel rc names for each C/C++ flag read here. The build and host forms are edited together.
        private val CXXOPT_NAMES = setOf("cxxopt", "host_cxxopt")
        private val CONLYOPT_NAMES = setOf("conlyopt", "host_conlyopt")
        private val javaLanguageVersionFlags = setOf("java_language_version", "tool_java_language_version")
        private val javaRuntimeVersionFlags = setOf("java_runtime_version", "tool_java_runtime_version")
        /**
         * Entries carry no leading dot, matching what the extension split produces.
         */
        val cppExtensions = setOf("cc", "cpp", "cxx", "c++", "hpp", "hh", "hxx")
    }
}
