/*
 * Finds Meson build trees under a configured directory, reads their introspection JSON, and turns
 * it into build, target and test records. findBuilds lists subdirectories of buildDir, keeps each
 * whose meson-info.json records a source directory that is the same file as the resolved buildDir
 * path, and stamps it with the newest modification time of its info files. findLatestBuild picks
 * one of those builds, and readTargets and readTests then parse that build's intro files. Every
 * reader caps file size and entry count, and drops malformed entries instead of failing. Companion
 * helpers build command argument lists and check whether a meson.build has another meson.build
 * above it.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.MesonBuild
import com.altatix.projectmodel.nativebuild.MesonTarget
import com.altatix.projectmodel.nativebuild.MesonTest
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path

class MesonBuildScanner(private val buildDir: String) {
    companion object {
        fun optionFileNames(): List<String> = optionFileNames

        fun isTopLevelBuild(meson: String, locator: PathUtils): Boolean {
            // Returns false as soon as any ancestor after the first one yielded holds a
            // meson.build, and true when none does.
            for (dir in locator.ancestors(PathUtils.parentDir(meson)).drop(1)) {
                if (locator.exists(PathUtils.join(dir, "meson.build"))) {
                    return false
                }
            }
            return true
        }

        fun setupArgs(meson: String): List<String> = listOf(meson, "setup", "builddir", "--buildtype=debug")

        /**
         * Passes the build's name, not its path, as the directory argument.
         */
        fun reconfigureArgs(meson: String, build: MesonBuild): List<String> {
            val buildName = build.name
            return listOf(meson, "setup", "--reconfigure", buildName)
        }

        private val optionFileNames: List<String> = listOf(
            "meson_options.txt",
            "meson.options"
        )
    }

    fun findBuilds(locator: PathUtils): List<MesonBuild> {
        val buildsRoot = locator.root().resolve(buildDir).normalize()
        // A missing or unreadable directory gives an empty list. Only the first 256 subdirectories
        // are kept, and .git is skipped.
        val names = runCatching {
            Files.list(buildsRoot).use { entries ->
                entries
                    .filter(Files::isDirectory)
                    .map { it.fileName.toString() }
                    .filter { it != ".git" }
                    .limit(256)
                    .toList()
            }
        }.getOrDefault(emptyList<String>())
        // Sorting by name fixes the output order. A build is dropped when any step below yields
        // null.
        return names.sorted().mapNotNull { name ->
            val buildPath = PathUtils.join(buildDir, name)
            // Reads at most 1 MiB (1L shl 20 = 1,048,576 bytes).
            val infoText = locator.read(
                "$buildPath/meson-info/meson-info.json",
                1L shl 20
            ) ?: return@mapNotNull null
            val node = infoText.parseJson() ?: return@mapNotNull null
            val sourcePath = node
                .path("directories")
                .path("source")
                .stringOrNull()
                ?.parseAbsolutePath()
                ?: return@mapNotNull null
            // isSameFile throws when either path is missing, which counts here as a mismatch.
            val matchesProject = runCatching {
                Files.isSameFile(buildsRoot, sourcePath)
            }.getOrDefault(false)
            if (matchesProject) {
                // A missing file contributes 0, so times of 1000 and missing give updated = 1000.
                val updated = listOf(
                    "meson-info.json",
                    "intro-targets.json"
                ).maxOf { fileName ->
                    lastModifiedMillis(locator.root().resolve("$buildPath/meson-info/$fileName"))
                }
                MesonBuild(name, buildPath, updated)
            } else null
        }
    }

    fun findLatestBuild(locator: PathUtils): MesonBuild? {
        // Ties on updated go to the larger name: with builds "a" and "b" both at 500, "b" is
        // picked.
        return findBuilds(locator).maxWithOrNull(compareBy<MesonBuild> { it.updated }.thenBy { it.name })
    }

    fun infoFilePaths(build: MesonBuild): List<String> {
        return listOf("meson-info.json", "intro-targets.json", "intro-tests.json")
            .map { "${build.path}/meson-info/$it" }
    }

    fun readTargets(locator: PathUtils, build: MesonBuild): List<MesonTarget> {
        val targetsText = locator.read(
            "${build.path}/meson-info/intro-targets.json",
            16L shl 20
        ) ?: return emptyList()
        val targetsNode = targetsText.parseJson() ?: return emptyList()
        // Only the first 1000 elements are used. A scalar root yields no elements.
        val targets = targetsNode.take(1000)
        val buildRoot = locator.root().resolve(buildDir)
        val realBuildRoot = buildRoot.toRealPathOrNormal()
        // Counts are taken over the capped list, so uniqueness is judged only among those 1000
        // entries.
        val nameFrequencies = targets
            .mapNotNull { it.path("name").stringOrNull() }
            .groupingBy { it }
            .eachCount()

        return targets.mapNotNull { node ->
            val rawName = node.path("name").stringOrNull() ?: return@mapNotNull null
            if (rawName.isBlank() || rawName.startsWith("-")) return@mapNotNull null
            val type = node.path("type").stringOrNull().orEmpty()
            val definedIn = node.path("defined_in").stringOrNull()?.parseAbsolutePath()
            val isUnique = nameFrequencies[rawName] == 1
            // Names that occur more than once are qualified by their directory and target type
            val spec = if (isUnique) {
                rawName
            } else {
                // Example: two "foo" targets of type "shared library", defined in
                // <buildRoot>/src/meson.build, give "src/foo:shared_library". If the defining
                // directory is outside the build root, the spec is "foo:shared_library".
                val realParent = definedIn?.parent?.toRealPathOrNormal()
                val definedDir = realParent
                    ?.takeIf { it.startsWith(realBuildRoot) }
                    ?.let { realBuildRoot.relativize(it).map { part -> part.toString() }.joinToString("/") }
                listOf(definedDir.orEmpty(), rawName)
                    .filter { it.isNotEmpty() }
                    .joinToString("/") + ":" + type.replace(' ', '_')
            }
            // Only executables get a path. It comes from the first filename entry and is null when
            // that entry lies outside the project.
            val executablePath = if (type == "executable") {
                node.path("filename")
                    .firstOrNull()
                    ?.stringOrNull()
                    ?.parseAbsolutePath()
                    ?.resolveInProject(locator)
            } else null
            // file is project-relative with "/" separators, and null when defined_in is absent or
            // lies outside the project.
            MesonTarget(
                name = rawName,
                id = node.path("id").stringOrNull().orEmpty(),
                type = type,
                spec = spec,
                executable = executablePath,
                file = definedIn?.resolveInProject(locator)?.let { locator.root().relativize(it).map { part -> part.toString() }.joinToString("/") }
            )
        }
    }

    fun readTests(locator: PathUtils, build: MesonBuild): List<MesonTest> {
        val testsText = locator.read(
            "${build.path}/meson-info/intro-tests.json",
            16L shl 20
        ) ?: return emptyList()
        val testsNode = testsText.parseJson() ?: return emptyList()
        // When a test name repeats, distinctBy keeps its first occurrence.
        return testsNode.take(1000).mapNotNull { node ->
            val rawName = node.path("name").stringOrNull() ?: return@mapNotNull null
            if (rawName.isBlank() || rawName.startsWith("-")) return@mapNotNull null
            // A missing suite field gives an empty list.
            val suites = node.path("suite").mapNotNull { suite -> suite.stringOrNull() }
            MesonTest(
                name = rawName,
                suites = suites
            )
        }.distinctBy { it.name }
    }

    private fun JsonNode?.stringOrNull(): String? {
        // Objects, arrays, missing nodes and JSON null give null. Numbers and booleans come back
        // as their text.
        return if (this == null || !isValueNode || isNull) null else asString()
    }

    /**
     * Tries the path lexically under the root first, then under the real root, mapping the result
     * back. Example: root /p linking to /r/p turns /r/p/out/app into /p/out/app.
     */
    private fun Path.resolveInProject(locator: PathUtils): Path? {
        val normalized = normalize()
        if (normalized.startsWith(locator.root())) return normalized
        val realProjectRoot = locator.root().toRealPathOrNormal()
        if (normalized.startsWith(realProjectRoot)) {
            return locator.root().resolve(realProjectRoot.relativize(normalized)).normalize()
        }
        return null
    }

    /**
     * Falls back to a lexical normalize when the path does not exist or cannot be resolved.
     */
    private fun Path.toRealPathOrNormal(): Path = try {
        toRealPath()
    } catch (_: Throwable) {
        normalize()
    }

    private fun String.parseJson(): JsonNode? = try {
        Json.mapper.readTree(this)
    } catch (_: Throwable) {
        null
    }

    /**
     * Relative paths and strings that Path.of rejects give null.
     */
    private fun String.parseAbsolutePath(): Path? {
        if (isBlank()) return null
        val path = try {
            Path.of(this)
        } catch (_: Throwable) {
            return null
        }
        return if (path.isAbsolute) path else null
    }

    /**
     * Returns 0 on failure, so maxOf still works when a file is missing.
     */
    private fun lastModifiedMillis(path: Path): Long {
        return try {
            Files.getLastModifiedTime(path).toMillis()
        } catch (_: Throwable) {
            0L
        }
    }
}
