/*
 * Produces the command lines that configure a CMake project, finds its build trees, and reads the
 * targets in CMake file API replies. Both configure builders start with the query commands, so
 * that configuring leaves a codemodel reply in the build tree. buildTrees merges the root build
 * directory with the directories of configure presets. replyTrees and primaryTree then choose the
 * tree with the latest reply index. readTargets follows the chain from index to codemodel to
 * per-target JSON, and returns nothing unless the reply's source directory is projectRoot.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.CMakeBuildTree
import com.altatix.projectmodel.nativebuild.CMakeConfigurePreset
import com.altatix.projectmodel.nativebuild.CMakePresets
import com.altatix.projectmodel.nativebuild.CMakeTarget
import com.altatix.projectmodel.nativebuild.CMakeToolchainChoice
import com.altatix.projectmodel.nativebuild.ConanManifest
import com.altatix.projectmodel.nativebuild.VcpkgManifest
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path

class CMakeBuildResolver(private val projectRoot: String) {
    fun buildDirectory(): String = PathUtils.join(projectRoot, "build")

    fun rootBuildTree(): CMakeBuildTree = CMakeBuildTree(buildDirectory(), "build", null)

    /**
     * The commands run in list order: make the query directory, touch the query file, then
     * configure. The relative "." and "build" assume the working directory is projectRoot.
     * Example: with debug true and no toolchain, the last command is cmake -S . -B build
     * -DCMAKE_EXPORT_COMPILE_COMMANDS=ON -DCMAKE_BUILD_TYPE=Debug.
     */
    fun configureArgs(cmake: String, debug: Boolean, toolchain: CMakeToolchainChoice?): List<List<String>> =
        queryFileCommands(cmake, "build") + listOf(
            listOf(
                cmake, "-S", ".", "-B", "build", "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON",
            ) + (if (debug) listOf("-DCMAKE_BUILD_TYPE=Debug") else emptyList()) +
                toolchain?.let { listOf("-DCMAKE_TOOLCHAIN_FILE=${it.file}") }.orEmpty(),
        )

    /**
     * The query is written under preset.path, and -B preset.path is added only when the preset
     * does not set its own binaryDir.
     */
    fun presetConfigureArgs(cmake: String, preset: CMakeConfigurePreset): List<List<String>> =
        queryFileCommands(cmake, preset.path) + listOf(
            listOf(cmake, "--preset", preset.name, "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON") +
                if (preset.binaryDirGiven) emptyList() else listOf("-B", preset.path),
        )

    /**
     * Installs into build/, where the first two toolchainCandidates paths look for
     * conan_toolchain.cmake.
     */
    fun conanInstallArgs(conan: String): List<String> = listOf(
        conan,
        "install",
        ".",
        "--output-folder=build",
        "--build=missing",
        "-s",
        "build_type=Debug",
    )

    // Creates the CMake file API query so that configuring writes a codemodel reply.
    private fun queryFileCommands(cmake: String, dir: String): List<List<String>> {
        // An empty codemodel-v2 file under this directory is the request that makes CMake write
        // the reply.
        val query = "$dir/.cmake/api/v1/query"
        return listOf(
            listOf(cmake, "-E", "make_directory", query),
            listOf(cmake, "-E", "touch", "$query/codemodel-v2"),
        )
    }

    fun isConfigured(paths: PathUtils): Boolean = hasCache(paths, rootBuildTree())

    fun hasCache(paths: PathUtils, tree: CMakeBuildTree): Boolean = paths.exists(tree.cache)

    fun loadPresets(paths: PathUtils, env: Map<String, String> = System.getenv()): CMakePresets =
        CMakePresets.loadPresets(projectRoot, paths, env)

    fun buildTrees(paths: PathUtils, presets: CMakePresets): List<CMakeBuildTree> {
        // A linked map keeps insertion order, so the root tree always comes first in the result.
        val trees = linkedMapOf(buildDirectory() to rootBuildTree())
        presets.configure.forEach { preset ->
            val directory = preset.binaryDir
            // Presets whose binary directory lies outside the workspace root, or is the root
            // itself, get no tree.
            if (!directory.startsWith(paths.root()) || directory == paths.root()) return@forEach
            val relative = paths.root().relativize(directory).joinToString("/")
            val tree = trees[relative]
            // The first preset that names a directory claims it, and later presets with the same
            // directory are ignored. A tree with no preset, such as the root one, is replaced by
            // the preset's tree.
            if (tree == null || tree.preset == null) trees[relative] = CMakeBuildTree(relative, preset.path, preset)
        }
        return trees.values.toList()
    }

    fun treeForPreset(paths: PathUtils, presets: CMakePresets, preset: CMakeConfigurePreset): CMakeBuildTree? =
        buildTrees(paths, presets).firstOrNull { it.preset?.name == preset.name }

    /**
     * Trees with no reply index are dropped. The rest are ordered by the name of their last index
     * file, largest first.
     */
    fun replyTrees(paths: PathUtils, presets: CMakePresets): List<CMakeBuildTree> = buildTrees(paths, presets)
        .mapNotNull { tree -> replyIndexFiles(paths, tree).lastOrNull()?.let { tree to it } }
        .sortedWith(compareByDescending { it.second })
        .map { it.first }

    /**
     * When no tree has a reply yet, this falls back to the first tree that has a cache file.
     */
    fun primaryTree(paths: PathUtils, presets: CMakePresets): CMakeBuildTree? =
        replyTrees(paths, presets).firstOrNull()
            ?: buildTrees(paths, presets).firstOrNull { hasCache(paths, it) }

    /**
     * A missing reply directory or any listing error yields an empty list. The names are sorted so
     * that lastOrNull picks the largest.
     */
    private fun replyIndexFiles(paths: PathUtils, tree: CMakeBuildTree): List<String> = runCatching {
        Files.list(paths.root().resolve(tree.reply)).use { files ->
            files.map(Path::getFileName)
                .map(Path::toString)
                .filter { it.startsWith("index-") && it.endsWith(".json") }
                .sorted()
                .toList()
        }
    }.getOrDefault(emptyList())

    fun listTargets(paths: PathUtils): List<CMakeTarget> = readTargets(paths, rootBuildTree())

    fun readTargets(paths: PathUtils, tree: CMakeBuildTree): List<CMakeTarget> {
        val indexFile = replyIndexFiles(paths, tree).lastOrNull() ?: return emptyList()
        // Each missing or unreadable link in the index, codemodel and target chain returns an
        // empty list.
        val index = readReplyJson(paths, tree, indexFile) ?: return emptyList()
        val codemodelFile = index.path("reply").path("codemodel-v2").path("jsonFile").asString()
        val codemodel = readReplyJson(paths, tree, codemodelFile) ?: return emptyList()
        val expectedSource = paths.root().resolve(projectRoot).normalize()
        val replySource = parsePath(codemodel.path("paths").path("source").asString()) ?: return emptyList()
        // If the source path cannot be compared, for example because it does not exist, this
        // counts as a mismatch.
        if (!runCatching { Files.isSameFile(expectedSource, replySource) }.getOrDefault(false)) return emptyList()

        val buildDirectory = paths.root().resolve(tree.dir)
        return codemodel.path("configurations").flatMap { configuration ->
            val configurationName = configuration.path("name").asString()
            // At most 1000 targets per configuration are read. A target whose JSON cannot be read
            // is skipped.
            configuration.path("targets").take(1000).mapNotNull target@{ entry ->
                val targetFile = entry.path("jsonFile").asString()
                val target = readReplyJson(paths, tree, targetFile) ?: return@target null
                // Blank names and names starting with '-' are dropped.
                val name = target.path("name").asString().takeIf { it.isNotBlank() && !it.startsWith("-") }
                    ?: return@target null
                val type = target.path("type").asString()
                // Only executables get an output path: the first artifact, resolved against the
                // build directory and kept only if it stays under the workspace root.
                val outputPath = if (type == "EXECUTABLE") {
                    target.path("artifacts").firstOrNull()?.path("path")?.asString()?.let {
                        parsePath(it)?.let(buildDirectory::resolve)?.normalize()?.takeIf { resolved ->
                            resolved.startsWith(paths.root())
                        }
                    }
                } else {
                    null
                }
                val backtraceGraph = target.path("backtraceGraph")
                // A missing backtrace gives index -1, so the node and its file are absent,
                // sourceFile becomes null and line becomes 0.
                val node = backtraceGraph.path("nodes").path(target.path("backtrace").asInt(-1))
                // The file is resolved against the project source, must stay under the root, and
                // is returned relative to the root with '/' separators.
                val sourceFile = backtraceGraph.path("files").path(node.path("file").asInt(-1)).asString()
                    .takeIf(String::isNotBlank)
                    ?.let(::parsePath)
                    ?.let(expectedSource::resolve)
                    ?.normalize()
                    ?.takeIf { it.startsWith(paths.root()) }
                    ?.let { paths.root().relativize(it).joinToString("/") }
                val line = node.path("line").asInt(0).takeIf { it > 0 }
                CMakeTarget(name, type, configurationName, outputPath, sourceFile, line, tree.path)
            }
        }
    }

    fun findToolchain(paths: PathUtils, vcpkgRoot: Path?, env: Map<String, String>): CMakeToolchainChoice? {
        // No toolchain is chosen when one is already set by the environment, the cache, or
        // CMakeLists.txt.
        if (hasToolchainDefined(paths, env)) return null
        // Candidates are tried in order, and the first Conan toolchain file that exists wins. It
        // is used only if a Conan manifest is also found.
        val conan = toolchainCandidates.firstOrNull {
            paths.exists(PathUtils.join(projectRoot, it))
        }
        if (conan != null && ConanManifest.findManifest(projectRoot, paths) != null) {
            return CMakeToolchainChoice(conan, "conan", false)
        }
        // vcpkg needs both a vcpkg.json in the project and a known vcpkg root.
        if (!paths.exists(PathUtils.join(projectRoot, "vcpkg.json")) || vcpkgRoot == null) return null
        return VcpkgManifest.findToolchainFile(vcpkgRoot)?.let {
            CMakeToolchainChoice(it.toString(), "vcpkg", true)
        }
    }

    /**
     * The cache is read up to 4 MiB. A line like CMAKE_TOOLCHAIN_FILE:FILEPATH=/t.cmake counts,
     * while one with nothing after '=' does not. CMakeLists.txt counts when any command is set
     * whose first argument, without quotes, is CMAKE_TOOLCHAIN_FILE, with the command name matched
     * case-insensitively.
     */
    fun hasToolchainDefined(paths: PathUtils, env: Map<String, String>): Boolean =
        !env["CMAKE_TOOLCHAIN_FILE"].isNullOrBlank() ||
            paths.read(rootBuildTree().cache, 4L * 1024L * 1024L)?.lineSequence()
                ?.any { it.startsWith("CMAKE_TOOLCHAIN_FILE:") && it.substringAfter('=', "").isNotBlank() } == true ||
            paths.read(PathUtils.join(projectRoot, "CMakeLists.txt"))?.let {
                // A parse failure counts as no toolchain being set there.
                runCatching { SyntaxParser.parse("cmake", it) }.getOrNull()
            }?.let { syntaxTree ->
                syntaxTree.rootNode.descendants().any { command ->
                    command.type == "normal_command" &&
                        command.children.firstOrNull { it.type == "identifier" }
                            ?.let(syntaxTree::text)
                            ?.lowercase() == "set" &&
                        command.descendants().firstOrNull { it.type == "argument" }
                            ?.let(syntaxTree::text)
                            ?.trim('"') == "CMAKE_TOOLCHAIN_FILE"
                }
            } == true

    // Only plain file names inside the reply directory are read.
    private fun readReplyJson(paths: PathUtils, tree: CMakeBuildTree, name: String): JsonNode? {
        // Names without a .json ending are rejected, which covers empty names from absent fields.
        // Files are read up to 8 MiB, and invalid JSON yields null.
        if (!name.endsWith(".json") || name.contains('/') || name.contains('\\')) return null
        return paths.read("${tree.reply}/$name", 8L * 1024L * 1024L)?.let {
            runCatching { Json.mapper.readTree(it) }.getOrNull()
        }
    }

    private fun parsePath(value: String): Path? {
        if (value.isBlank()) return null
        // Strings that Path.of rejects yield null instead of throwing.
        return runCatching { Path.of(value) }.getOrNull()
    }

    companion object {
        val toolchainCandidates = listOf(
            "build/conan_toolchain.cmake",
            "build/generators/conan_toolchain.cmake",
            "build/build/Debug/generators/conan_toolchain.cmake",
            "build/build/Release/generators/conan_toolchain.cmake",
        )

        /**
         * The first entry of ancestors is skipped before the remaining directories are checked.
         * The result is true when none of those directories holds a CMakeLists.txt. A nested
         * directory still counts if it has its own CMakePresets.json.
         */
        fun isCMakeProject(root: String, paths: PathUtils): Boolean {
            val projectRoot = PathUtils.normalize(root)
            return paths.ancestors(projectRoot)
                .drop(1)
                .none { paths.exists(PathUtils.join(it, "CMakeLists.txt")) } ||
                paths.exists(PathUtils.join(projectRoot, "CMakePresets.json"))
        }
    }
}
