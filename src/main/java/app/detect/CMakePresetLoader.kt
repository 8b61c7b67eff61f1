/*
 * Loads a project's CMake preset files, follows their include lists, and turns each visible
 * configure, build and test preset into a resolved model object. loadPresets reads the two
 * top-level files. loadPresetFile records every preset by kind and name and recurses into included
 * files. The resolve methods then walk each preset's inherits chain through gatherPresets. Values
 * are merged across that chain with the child taking precedence, macros are expanded with
 * CMakePresetMacros, and a failing condition drops the preset.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.CMakeConfigurePreset
import com.altatix.projectmodel.nativebuild.CMakePresetMacros
import com.altatix.projectmodel.nativebuild.CMakePresets
import com.altatix.projectmodel.nativebuild.CMakeStepPreset
import tools.jackson.databind.JsonNode
import java.nio.file.Path

/** Parses CMakePresets.json and CMakeUserPresets.json with recursive preset inheritance. */
class CMakePresetLoader(
    private val projectDir: String,
    private val sourceReader: PathUtils,
    private val variables: Map<String, String>,
) {
    /**
     * Pairs a raw preset object with the relative path of the file that defined it; that path
     * later gives the directory used for macro expansion and the file reported on the result.
     */
    private class PresetEntry(val node: JsonNode, val sourcePath: String)

    /**
     * Absolute, normalized project directory: the macro source, the base for binaryDir, and the
     * reference for reporting the build path relatively.
     */
    private val sourceDir = sourceReader.root().resolve(projectDir).normalize()
    /**
     * One insertion-ordered name-to-entry map per preset kind; registration order becomes the
     * order of presets in the result.
     */
    private val presetsByType = presetKinds.associateWith { linkedMapOf<String, PresetEntry>() }
    /**
     * Relative paths of parsed files in load order; also stops include cycles and caps the file
     * count at 32.
     */
    private val loadedFiles = linkedSetOf<String>()

    /**
     * The project file loads before the user file, and its includes load first too, so on a
     * duplicate name the project definition is kept.
     */
    fun loadPresets(): CMakePresets {
        loadPresetFile(PathUtils.join(projectDir, "CMakePresets.json"))
        loadPresetFile(PathUtils.join(projectDir, "CMakeUserPresets.json"))

        // NONE only when no file parsed as a JSON object; a file holding just {} still yields a
        // result with empty lists.
        if (loadedFiles.isEmpty()) return CMakePresets.NONE

        return CMakePresets(
            configure = presetsByType.getValue("configurePresets").keys.mapNotNull(::resolveConfigurePreset),
            build = presetsByType.getValue("buildPresets").keys.mapNotNull {
                resolveStepPreset("buildPresets", it)
            },
            test = presetsByType.getValue("testPresets").keys.mapNotNull {
                resolveStepPreset("testPresets", it)
            },
            files = loadedFiles.toList(),
        )
    }

    /**
     * Unreadable, non-JSON or non-object files are skipped silently and not recorded; reads are
     * capped at the 1_048_576 limit passed to read, files at 32 and presets at 500 per kind.
     */
    private fun loadPresetFile(relPath: String) {
        if (relPath in loadedFiles || loadedFiles.size >= 32) return
        val content = sourceReader.read(relPath, 1_048_576) ?: return
        val root = runCatching { Json.mapper.readTree(content) }.getOrNull() ?: return
        if (!root.isObject) return
        // Recorded before includes are followed, so a file that includes itself, directly or
        // through others, stops at the check above.
        loadedFiles += relPath

        for (kind in presetKinds) {
            val destination = presetsByType.getValue(kind)
            for (node in root.path(kind)) {
                // Entries without a scalar name are skipped; numeric or boolean names become text.
                val name = node.path("name").nodeToString() ?: continue
                // The first definition of a name wins, and later duplicates, including those from
                // included files, are ignored.
                if (name.isNotBlank() && name !in destination && destination.size < 500) {
                    destination[name] = PresetEntry(node, relPath)
                }
            }
        }

        for (includeNode in root.path("include")) {
            val include = includeNode.nodeToString() ?: continue
            if (include.isBlank()) continue
            // Includes resolve against the including file's directory, after macro expansion with
            // no preset name or generator.
            val baseDir = resolvePath(PathUtils.parentDir(relPath))
            val macros = CMakePresetMacros(
                source = sourceDir, presetName = null, generator = null,
                fileDir = baseDir, environment = variables, parent = variables,
            )
            // Targets that leave the reader root, or resolve to the root itself, give null and are
            // dropped.
            toRelativePath(baseDir, macros.expand(include))?.let(::loadPresetFile)
        }
    }

    /**
     * inheritors holds the preset itself first, then its parents depth-first, so earlier entries
     * win in findNode and are applied last in merges.
     */
    private fun resolveConfigurePreset(presetName: String): CMakeConfigurePreset? {
        val inheritors = gatherPresets("configurePresets", presetName)
        val source = inheritors.first()
        // hidden is read only from the preset itself, never inherited, so children of a hidden
        // base are still returned.
        if (source.node.path("hidden").asBoolean(false)) return null

        val environment = mergeMap(inheritors, "environment")
        // Environment values expand against the caller's variables only, so one preset environment
        // entry cannot refer to another.
        var macros = CMakePresetMacros(sourceDir, presetName, null, resolvePath(PathUtils.parentDir(source.sourcePath)), variables, variables)
        val expandedEnv = environment.mapValues { macros.expand(it.value) }
        val cmakeEnv = variables + expandedEnv

        // The generator expands with the merged environment but before the macros know the
        // generator.
        val generator = findNode(inheritors, "generator").nodeToString()
            ?.let { macros.copy(environment = cmakeEnv).expand(it) }
            ?.takeIf(String::isNotBlank)
        macros = macros.copy(generator = generator, environment = cmakeEnv)

        // Every preset in the chain must pass its own condition; a single false drops the whole
        // preset.
        if (inheritors.any { !evaluateCondition(it.node["condition"], macros) }) return null

        val cacheVariables = linkedMapOf<String, String>()
        // Reverse order applies bases first so the child overwrites them; a child's JSON null
        // removes an inherited key, and the object form {"type":"BOOL","value":true} stores
        // "TRUE".
        for (inheritor in inheritors.asReversed()) {
            for ((key, value) in inheritor.node.path("cacheVariables").properties()) {
                when {
                    value.isNull -> cacheVariables.remove(key)
                    value.isObject -> value["value"]?.let { valueToString(it)?.let { text -> cacheVariables[key] = macros.expand(text) } }
                    else -> valueToString(value)?.let { cacheVariables[key] = macros.expand(it) }
                }
            }
        }

        val rawBuildDir = findNode(inheritors, "binaryDir").nodeToString()?.takeIf(String::isNotBlank)
        val expandedBuildDir = rawBuildDir?.let { macros.expand(it) }
        // An expanded path that cannot be resolved gives null and falls back below; an absolute
        // value replaces sourceDir entirely.
        val buildDirPath = expandedBuildDir?.let { runCatching { sourceDir.resolve(it).normalize() }.getOrNull() }
        // The default for preset "dev" is <source>/build/dev.
        val buildDir = buildDirPath ?: sourceDir.resolve("build").resolve(presetName).normalize()

        val rawToolchain = findNode(inheritors, "toolchainFile").nodeToString()?.takeIf(String::isNotBlank)
        // An explicit toolchainFile wins over the CMAKE_TOOLCHAIN_FILE cache variable.
        val toolchainFile = rawToolchain?.let { macros.expand(it) } ?: cacheVariables["CMAKE_TOOLCHAIN_FILE"]

        return CMakeConfigurePreset(
            name = presetName,
            displayName = findNode(inheritors, "displayName").nodeToString(),
            generator = generator,
            binaryDir = buildDir,
            path = if (buildDir.startsWith(sourceDir)) {
                // With source /p, the build dir /p/build/dev gives "build/dev", /p itself gives
                // ".", and a directory outside gives its absolute string.
                sourceDir.relativize(buildDir).joinToString("/").ifEmpty { "." }
            } else buildDir.toString(),
            binaryDirGiven = buildDirPath != null,
            cacheVariables = cacheVariables,
            toolchainFile = toolchainFile,
            file = source.sourcePath,
        )
    }

    /**
     * Conditions see the merged, expanded environment, and the macro file directory comes from the
     * file of the preset itself.
     */
    private fun resolveStepPreset(kind: String, presetName: String): CMakeStepPreset? {
        val inheritors = gatherPresets(kind, presetName)
        val source = inheritors.first()
        if (source.node.path("hidden").asBoolean(false)) return null

        val macros = CMakePresetMacros(
            source = sourceDir,
            presetName = presetName,
            generator = null,
            fileDir = resolvePath(PathUtils.parentDir(source.sourcePath)),
            environment = variables,
            parent = variables,
        )
        val environment = mergeMap(inheritors, "environment")
        val expandedEnv = environment.mapValues { macros.expand(it.value) }
        val stepMacros = macros.copy(environment = variables + expandedEnv)
        if (inheritors.any { !evaluateCondition(it.node["condition"], stepMacros) }) return null

        return CMakeStepPreset(
            name = presetName,
            displayName = findNode(inheritors, "displayName").nodeToString(),
            configurePreset = findNode(inheritors, "configurePreset").nodeToString()?.takeIf(String::isNotBlank),
            configuration = findNode(inheritors, "configuration").nodeToString()?.takeIf(String::isNotBlank),
            file = source.sourcePath,
        )
    }

    /**
     * Depth-first in declaration order; the shared visited set visits each name once despite
     * cycles or diamonds, and unknown parents are skipped. For example, A inherits [B, C] and B
     * inherits D, so the order is A, B, D, C.
     */
    private fun gatherPresets(kind: String, presetName: String): List<PresetEntry> {
        val destination = presetsByType.getValue(kind)
        val inheritors = mutableListOf<PresetEntry>()

        fun visit(name: String, visited: MutableSet<String>) {
            if (!visited.add(name)) return
            val entry = destination[name] ?: return
            inheritors += entry
            val inherits = entry.node["inherits"] ?: return
            val parents = if (inherits.isArray) inherits.mapNotNull { it.nodeToString() } else listOfNotNull(inherits.nodeToString())
            for (parent in parents) visit(parent, visited)
        }

        visit(presetName, hashSetOf())
        return inheritors
    }

    /**
     * A JSON null counts as absent, so the search continues to the parents.
     */
    private fun findNode(inheritors: List<PresetEntry>, key: String): JsonNode? =
        inheritors.firstNotNullOfOrNull { it.node[key]?.takeUnless(JsonNode::isNull) }

    /**
     * Same reverse-order merge as cacheVariables but without expansion, which the caller does.
     */
    private fun mergeMap(inheritors: List<PresetEntry>, key: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        for (inheritor in inheritors.asReversed()) {
            for ((entryKey, value) in inheritor.node.path(key).properties()) {
                when {
                    value.isNull -> result.remove(entryKey)
                    else -> valueToString(value)?.let { result[entryKey] = it }
                }
            }
        }
        return result
    }

    /**
     * Only non-null scalars; objects, arrays and missing nodes give null.
     */
    private fun JsonNode?.nodeToString(): String? =
        this?.takeIf(JsonNode::isValueNode)?.takeUnless(JsonNode::isNull)?.asString()

    /**
     * Booleans become TRUE/FALSE, not the JSON text true/false.
     */
    private fun valueToString(node: JsonNode): String? = when {
        node.isBoolean -> if (node.asBoolean()) "TRUE" else "FALSE"
        node.isValueNode && !node.isNull -> node.asString()
        else -> null
    }

    /**
     * A missing condition, missing type, unknown type, missing regex or invalid regex all evaluate
     * true; absent lhs, rhs or string keys compare as "".
     */
    private fun evaluateCondition(node: JsonNode?, macros: CMakePresetMacros): Boolean {
        if (node == null || node.isNull) return true
        if (node.isBoolean) return node.asBoolean()
        val text = { key: String -> macros.expand(node.path(key).nodeToString() ?: "") }
        val type = node.path("type").nodeToString() ?: return true
        return when (type) {
            "const" -> node.path("value").asBoolean(true)
            "equals" -> text("lhs") == text("rhs")
            "notEquals" -> text("lhs") != text("rhs")
            "inList" -> text("string") in node.path("list").mapNotNull { it.nodeToString()?.let(macros::expand) }
            "notInList" -> text("string") !in node.path("list").mapNotNull { it.nodeToString()?.let(macros::expand) }
            "matches" -> runCatching { Regex(macros.expand(node.path("regex").nodeToString() ?: return true)).containsMatchIn(text("string")) }.getOrDefault(true)
            "notMatches" -> runCatching { !Regex(macros.expand(node.path("regex").nodeToString() ?: return true)).containsMatchIn(text("string")) }.getOrDefault(true)
            "allOf" -> node.path("conditions").all { evaluateCondition(it, macros) }
            "anyOf" -> node.path("conditions").any { evaluateCondition(it, macros) }
            "not" -> !evaluateCondition(node["condition"], macros)
            else -> true
        }
    }

    private fun resolvePath(relPath: String) = sourceReader.root().resolve(relPath).normalize()

    /**
     * Relative path with "/" separators under the reader root, or null for invalid paths, paths
     * outside the root or the root itself.
     */
    private fun toRelativePath(baseDir: java.nio.file.Path, relPath: String): String? {
        val resolved = runCatching { baseDir.resolve(relPath).normalize() }.getOrNull() ?: return null
        return if (resolved.startsWith(sourceReader.root()) && resolved != sourceReader.root()) {
            sourceReader.root().relativize(resolved).joinToString("/")
        } else null
    }

    companion object {
        private val presetKinds = listOf("configurePresets", "buildPresets", "testPresets")
    }
}
