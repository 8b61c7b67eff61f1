/*
 * Reports the `target` compiler option of a project's tsconfig or jsconfig as one level, and
 * rewrites that file's text to set a chosen target. fetchLevels finds the config file and reads
 * the file's own target. If there is none, it walks `extends` chains for an inherited one. It then
 * offers every ES target, each checked against the installed TypeScript version. formatLevel works
 * on the raw text. It replaces an existing target in place, or else inserts one into
 * compilerOptions, creating that object if absent, while keeping the file's indentation and its
 * single-line or multi-line layout.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice
import com.altatix.projectmodel.level.Tsconfig
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * Reads and writes the `target` level of a tsconfig.json or jsconfig.json, following `extends` chains.
 */
class TsTargetLevels : LevelSource {
    override val kinds = setOf("typescript", "node")
    override val aliases = setOf("typescript")

    override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
        val configPath = findConfigFile(context) ?: return emptyList()
        val text = context.files.read(configPath) ?: return emptyList()
        val config = Tsconfig(text)

        // The file's own target wins over an inherited one. definedIn is the path of whichever
        // file holds the value, or null when no file sets it.
        val currentSite: LevelSite?
        val definedIn: String?
        val own = config.target
        if (own != null) {
            currentSite = own
            definedIn = configPath
        } else {
            val inherited = findExtendedLevel(context, configPath, config, 0)
            if (inherited != null) {
                definedIn = inherited.first
                currentSite = inherited.second
            } else {
                definedIn = null
                currentSite = null
            }
        }
        val typeScriptVersion = readTypeScriptVersion(context)
        // A value written all in lowercase, such as "es2020", makes every option lowercase too, so
        // choosing one keeps the file's style. With no current value this is false and options
        // stay as canonical names.
        val lowercase = currentSite?.value?.let { it == it.lowercase() } ?: false
        val options = esTargets.map { target ->
            val written = if (lowercase) target.lowercase() else target
            buildOption(target, written, typeScriptVersion)
        }

        // An inherited value still names configPath as the file that will be written, because
        // formatLevel edits the file it was given, not the base config.
        val note = if (currentSite == null) {
            "Set nowhere: TypeScript's default target applies"
        } else if (definedIn != configPath) {
            "inherited from $definedIn; choosing sets it in ${configPath.substringAfterLast('/')}"
        } else {
            null
        }

        val level = LevelResponse(
            key = "typescript",
            label = if (configPath.endsWith("jsconfig.json")) "JavaScript target" else "TypeScript target",
            current = currentSite?.value?.let { raw ->
                esTargets.firstOrNull { it.equals(raw, ignoreCase = true) } ?: return@let raw
                // A known value is normalised: "Es2017" becomes "ES2017", while "es2017" stays
                // lowercase.
                if (lowercase) esTargets.first { it.equals(raw, true) }.lowercase() else esTargets.first { it.equals(raw, true) }
            },
            currentLabel = (currentSite?.value?.let { raw -> esTargets.firstOrNull { it.equals(raw, true) } ?: raw } ?: "default"),
            sourceFile = definedIn,
            line = currentSite?.line,
            target = configPath,
            options = options,
            note = note,
        )
        return listOf(level)
    }

    override fun formatLevel(response: LevelResponse, target: String, text: String?): String {
        // A null text means the file could not be read, so there is nothing to splice into.
        val content = text ?: throw WriteException("${response.target} is not there to write the target into.")
        val config = Tsconfig(content)
        // An existing target, in this file only, is replaced through its own site, and the rest of
        // the text is left untouched.
        config.target?.let { return Splice.spliceText(content, listOf(it.splice(target))) }

        val bytes = content.toByteArray(Charsets.UTF_8)
        // step is the one-level indent added inside a newly created compilerOptions block.
        val step = TextLines.commonIndent(content, "  ")

        val options = config.compilerOptionsOpening
        // Without compilerOptions, a whole compilerOptions object is inserted at the start of the
        // root object.
        if (options == null) {
            val root = config.rootOpening
                ?: throw WriteException("${response.target} could not be read as JSON.")
            val first = root.first
            // An empty root such as `{}` becomes `{ "compilerOptions": { "target": "ES2020" } }`.
            if (first == null) {
                val at = root.brace + 1
                val writer = " \"compilerOptions\": { \"target\": \"$target\" } "
                return Splice.spliceText(content, listOf(Splice(at, at, writer)))
            }
            // When the first member sits on its own line, the new block goes before it at the same
            // indent. The trailing ",\n" plus pad puts the old first member back at its original
            // indentation.
            if (root.firstLine == null || root.firstLine != root.braceLine) {
                val pad = TextLines.indentAt(bytes, first)
                val writer =
                    "\"compilerOptions\": {\n" +
                            "$pad${step}\"target\": \"$target\"\n" +
                            "$pad},\n$pad"
                return Splice.spliceText(content, listOf(Splice(first, first, writer)))
            }
            // A first member on the brace's line gets an inline block and ", " before it.
            val writer = "\"compilerOptions\": { \"target\": \"$target\" }, "
            return Splice.spliceText(content, listOf(Splice(first, first, writer)))
        }

        val first = options.first
        // An empty compilerOptions `{}` gets the target between its braces.
        if (first == null) {
            val at = options.brace + 1
            val writer = " \"target\": \"$target\" "
            return Splice.spliceText(content, listOf(Splice(at, at, writer)))
        }
        // In multi-line layout, the target is written before the first option, and the newline
        // plus pad keeps that option's indent.
        if (options.firstLine == null || options.firstLine != options.braceLine) {
            val pad = TextLines.indentAt(bytes, first)
            return Splice.spliceText(content, listOf(Splice(first, first, "\"target\": \"$target\"," + "\n" + pad)))
        }
        val writer = "\"target\": \"$target\", "
        return Splice.spliceText(content, listOf(Splice(first, first, writer)))
    }

    private fun findConfigFile(project: LevelContext): String? {
        val manifest = project.project.manifest
        val base = manifest.substringAfterLast('/')
        // Accepts a manifest whose base name starts with "tsconfig" and ends in .json, such as
        // tsconfig.build.json, or is exactly jsconfig.json.
        if ((base.startsWith("tsconfig") || base == "jsconfig.json") && manifest.endsWith(".json")) return manifest
        // tsconfig.json is preferred over jsconfig.json when both exist.
        return listOf("tsconfig.json", "jsconfig.json").map { PathUtils.join(project.projectDir, it) }.firstOrNull { project.files.exists(it) }
    }

    private fun findExtendedLevel(
        context: LevelContext,
        configPath: String,
        config: Tsconfig,
        depth: Int,
    ): Pair<String, LevelSite>? {
        // Bounded depth keeps extends cycles from recursing forever.
        if (depth >= 8) return null
        // Later entries of an extends array override earlier ones, so the search starts from the
        // last. Each entry's own chain is searched depth-first before moving to the previous
        // entry.
        for (extend in config.extendsList.asReversed()) {
            val candidate = resolveExtendsFile(context, PathUtils.parentDir(configPath), extend) ?: continue
            val candidateText = context.files.read(candidate) ?: continue
            val candidateConfig = Tsconfig(candidateText)
            candidateConfig.target?.let { return candidate to it }
            val deeper = findExtendedLevel(context, candidate, candidateConfig, depth + 1)
            if (deeper != null) return deeper
        }
        return null
    }

    private fun resolveExtendsFile(context: LevelContext, fromDir: String, extend: String): String? {
        val candidates =
            if (extend.startsWith(".") || extend.startsWith("/")) {
                // An empty directory is mapped to "." so a relative extends resolves against the
                // project root.
                val base = if (fromDir.isEmpty()) "." else fromDir
                val joined =
                    Path.of(base).resolve(extend)
                        .normalize().toString().replace('\\', '/')
                // Tries the path as given, then with ".json" appended, so "./base" can find
                // base.json.
                listOf(joined, "$joined.json")
            } else {
                // A bare name is looked up in node_modules of every ancestor directory. Each
                // directory yields the path itself, the path with .json, and the package's
                // tsconfig.json.
                context.files.ancestors(fromDir).flatMap { dir ->
                    val nodeModules = PathUtils.join(dir, "node_modules/$extend")
                    listOf(nodeModules, "$nodeModules.json", "$nodeModules/tsconfig.json")
                }
            }
        // Paths that begin with ".." or "/" are dropped, and only an existing .json path is
        // accepted.
        return candidates.filter { !it.startsWith("..") && !it.startsWith("/") }
            .firstOrNull { it.endsWith(".json") && context.files.exists(it) }
    }

    private fun readTypeScriptVersion(context: LevelContext): Version? {
        // The first ancestor with a parsable TypeScript package version wins. An unreadable file
        // or bad JSON moves on to the next directory.
        for (dir in context.files.ancestors(context.projectDir)) {
            val packageText = context.files.read(PathUtils.join(dir, "node_modules/typescript/package.json")) ?: continue
            val raw = runCatching { Json.mapper.readTree(packageText).path("version").asString() }.getOrNull()
            val version = raw?.let { Version.parse(it) }
            if (version != null) return version
        }
        return null
    }

    private fun buildOption(target: String, written: String, typeScriptVersion: Version?): LevelOptionResponse {
        val since = sinceVersions[target]
        val until = untilVersions[target]
        // Support is the half-open range [since, until), and it is null when no version is known.
        // For example, with 5.4 installed, ES2024 (since 5.7) is unsupported; with 7.0 installed,
        // ES5 (until 7.0) is unsupported.
        val supported =
            if (typeScriptVersion == null) null else (since == null || typeScriptVersion >= since) && (until == null || typeScriptVersion < until)
        // The upper bound is checked first, so a target that is both too new and removed reports
        // the removal.
        val effect: String? =
            if (typeScriptVersion == null) null else if (until != null && typeScriptVersion >= until) "TypeScript $typeScriptVersion no longer takes it" else if (since != null && typeScriptVersion < since) "Needs TypeScript $since or newer; $typeScriptVersion is installed" else "TypeScript $typeScriptVersion takes it"
        return LevelOptionResponse(value = written, label = target, supported = supported, description = effect)
    }

    companion object {
        /**
         * 13 targets in order: ES5, ES2015 through ES2025, then ESNext. This order is the option
         * order.
         */
        private val esTargets = listOf("ES5") + (2015..2025).map { "ES$it" } + "ESNext"
        /**
         * Targets missing from this map have no minimum TypeScript version.
         */
        private val sinceVersions =
            mapOf("ES2022" to Version(listOf(4, 6)), "ES2023" to Version(listOf(5, 0)), "ES2024" to Version(listOf(5, 7)), "ES2025" to Version(listOf(6, 0)))
        private val untilVersions = mapOf("ES5" to Version(listOf(7, 0)))
    }
}
