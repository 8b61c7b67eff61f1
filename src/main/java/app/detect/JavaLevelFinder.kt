package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.GradleLevelForm
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Reports the Java level a Gradle build sets, and Kotlin's JVM target, language version and API
 * version, from the repository's build scripts, and writes new ones back.
 *
 * For Java the first form found wins: `options.release`, then the compatibility pair, then a
 * toolchain. With no level anywhere, a new one goes into the root build script as a toolchain
 * block, if that script applies a Java or Kotlin plugin.
 */
internal class JavaLevelFinder : LevelSource {
    override val kinds = setOf("gradle")
    override val aliases = setOf("java", "kotlin-jvm-target", "kotlin-language", "kotlin-api")

    override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
        val root = context.projectDir
        val rootBuild = GRADLE_BUILD_SCRIPTS
            .map { PathUtils.join(root, it) }
            .firstOrNull { context.files.exists(it) }
        val scanners = candidateFiles(context, rootBuild)
            .mapNotNull { path ->
                val text = context.files.read(path) ?: return@mapNotNull null
                // Keep only the files that name some level form.
                if (ALL_FORMS.any(text::contains)) path to BuildScriptScanner(path, text) else null
            }
        // The JDKs installed on this machine.
        val installed = JdkVersions.installedJdkVersions(context)

        val levels = mutableListOf<LevelResponse>()
        // Forms are ranked across all scanned files before any file is picked, so a `release` in a
        // module script beats a toolchain in the root script.
        val priority = JAVA_LEVEL_PRIORITY.firstOrNull { form ->
            scanners.any { (_, scanner) -> scanner.findSites(form).isNotEmpty() }
        }
        // This cannot fail: a form is chosen only when some scanner has sites for it. Among files,
        // candidate order decides, so the root script comes first.
        val site = priority?.let { form ->
            scanners
                .firstNotNullOf { (path, scanner) ->
                    scanner.findSites(form).takeIf(List<*>::isNotEmpty)?.let { path to it }
                }
        }

        // With neither a level nor a root build script, no Java entry is reported.
        if (site != null || rootBuild != null) {
            val first = site?.second?.first()
            val level = first?.value?.let(JdkVersions::parseJvmTarget)
            val usingDefault = site == null && rootBuild != null && hasJavaPlugin(context, rootBuild)
            // With no file setting a level, the root build script is the target if it applies a Java plugin.
            val target = site?.first ?: rootBuild?.takeIf { usingDefault }
            levels += LevelResponse(
                key = "java",
                label = "Java",
                current = level?.toString(),
                currentLabel = level?.let { "Java $it" } ?: "default",
                sourceFile = site?.first,
                line = first?.line,
                target = target,
                options = JdkVersions.jdkLevelOptions(
                    installed,
                    installedOnly = priority == null || priority == GradleLevelForm.TOOLCHAIN,
                ),
                note = when (priority) {
                    GradleLevelForm.TOOLCHAIN -> "the toolchain: the JDK Gradle compiles with"
                    GradleLevelForm.RELEASE -> "options.release: what javac compiles for"
                    // `rootBuild` is non-null here because `usingDefault` requires it.
                    null -> if (!usingDefault) {
                        "Set nowhere, and the root script applies no Java or Kotlin plugin to " +
                                "add it to; set it in a module's script or a convention plugin"
                    } else {
                        "Set nowhere: the JDK Gradle runs on decides. Choosing adds a toolchain " +
                                "to ${rootBuild!!.substringAfterLast('/')}"
                    }
                    else -> "sourceCompatibility and targetCompatibility"
                },
            )
        }

        val kotlinVersion = kotlinVersionOf(context)
        // Each Kotlin form is looked up on its own in candidate order. A form found in no file
        // adds no entry.
        KOTLIN_FORMS.forEach { (key, form) ->
            val hit = scanners.firstNotNullOfOrNull { (path, scanner) ->
                scanner.findSites(form).takeIf(List<*>::isNotEmpty)?.let { path to it }
            } ?: return@forEach
            val (target, sites) = hit
            // Enum-style spellings use underscores, so `1_9` is reported as `1.9`.
            val value = sites.first().value.replace('_', '.')
            val isTarget = form == GradleLevelForm.JVM_TARGET
            levels += LevelResponse(
                key = key,
                label = when {
                    isTarget -> "Kotlin JVM target"
                    form == GradleLevelForm.LANGUAGE -> "Kotlin language"
                    else -> "Kotlin API"
                },
                current = if (isTarget) KotlinVersions.normalizeJvmTarget(value) else value,
                currentLabel = if (isTarget) "JVM ${KotlinVersions.normalizeJvmTarget(value)}" else "Kotlin $value",
                sourceFile = target,
                line = sites.first().line,
                target = target,
                options = if (isTarget) {
                    KotlinVersions.jvmLevelOptions(installed)
                } else {
                    KotlinVersions.kotlinLevelOptions(kotlinVersion)
                },
            )
        }
        return levels
    }

    override fun formatLevel(response: LevelResponse, version: String, existing: String?): String {
        val target = response.target
            ?: throw WriteException(response.note ?: "Nothing can write the ${response.label} here.")
        val text = existing
            ?: throw WriteException("$target is not there to write the ${response.label} into.")
        val scanner = BuildScriptScanner(target, text)
        val forms = when (response.key) {
            "kotlin-api" -> listOf(GradleLevelForm.API)
            "kotlin-language" -> listOf(GradleLevelForm.LANGUAGE)
            "kotlin-jvm-target" -> listOf(GradleLevelForm.JVM_TARGET)
            else -> JAVA_LEVEL_PRIORITY
        }
        val site = forms.firstNotNullOfOrNull { form -> scanner.findSites(form).takeIf(List<*>::isNotEmpty) }
        // Every site of the first form present is rewritten in one splice, each matching its own
        // spelling.
        if (site != null) return Splice.spliceText(text, site.map { it.splice(adaptVersion(it, version)) })

        // Only the Java level can be added as a new toolchain block.
        if (response.key != "java") throw WriteException("$target no longer sets the ${response.label}.")

        val indent = TextLines.commonIndent(text)
        // Kotlin DSL scripts get the `set()` call, and Groovy scripts get the assignment.
        val line = if (target.endsWith(".kts")) {
            "languageVersion.set(JavaLanguageVersion.of($version))"
        } else {
            "languageVersion = JavaLanguageVersion.of($version)"
        }
        // The block is appended at the end of the script, indented with the file's own indent
        // unit.
        return TextLines.ensureTrailingNewline(text) +
                "\njava {\n${indent}toolchain {\n$indent$indent$line\n$indent}\n}\n"
    }

    /** Match the version's spelling to the one already in the file, so `1.8` stays `1.8`. */
    private fun adaptVersion(site: LevelSite, version: String): String {
        val numeric = JdkVersions.parseJvmTarget(version)
        return when (site.prefix) {
            "VERSION_" -> if (numeric != null && numeric <= 10) "1_$numeric" else version
            "JVM_" -> version.replace('.', '_')
            "KOTLIN_" -> version.replace('.', '_')
            else -> when {
                // A file that spells `1.8` keeps the `1.` form for levels up to 8, so writing 8
                // gives `1.8`, while 11 is written as given.
                site.value.startsWith("1.") && numeric != null && numeric <= 8 -> "1.$numeric"
                else -> version
            }
        }
    }

    /**
     * Build scripts worth scanning: the root build script, then those under `buildSrc` and
     * `build-logic`, then the others at most two levels deep, shallowest first, capped at 60.
     */
    private fun candidateFiles(context: LevelContext, rootBuild: String?): List<String> {
        val files = context.files
        val root = context.projectDir
        val all = files.listFiles(root)
            .filter { (it.endsWith(".gradle.kts") || it.endsWith(".gradle")) && !IgnoredDirFilter.isIgnoredPath(it) }
            .filterNot { it.substringAfterLast('/').startsWith("settings.") }
        val conventional = all.filter { it.startsWith("buildSrc/") || it.startsWith("build-logic/") }
        val others = all
            .filterNot { it in conventional }
            .filter { it.count { c -> c == '/' } <= 2 }
            .sortedWith(compareBy({ it.count { c -> c == '/' } }, { it }))
        // The root script is listed again among the found files. `distinct` removes that repeat
        // before the cap of 60 applies.
        return (listOfNotNull(rootBuild) + (conventional + others).map { PathUtils.join(root, it) })
            .distinct()
            .take(60)
    }

    private fun hasJavaPlugin(context: LevelContext, rootBuild: String): Boolean {
        val text = context.files.read(rootBuild) ?: return false
        val aliases = CatalogParser.parsePluginIds(
            context.files.read(PathUtils.join(context.projectDir, "gradle/libs.versions.toml")),
        )
        return GradleScriptParser.parseScript(rootBuild, text).plugins.any {
            it.resolved(aliases) in JAVA_PLUGIN_IDS
        }
    }

    /** The Kotlin version as the catalog declares it, by any of its usual names. */
    private fun kotlinVersionOf(context: LevelContext): String? {
        val raw = context.files.read(PathUtils.join(context.projectDir, "gradle/libs.versions.toml")) ?: return null
        // A malformed catalog yields null here rather than an exception.
        val versions = runCatching { TOML_MAPPER.readTree(raw) }.getOrNull()?.path("versions") ?: return null
        return listOf("kotlin", "kotlin-version", "kotlinVersion")
            .firstNotNullOfOrNull { versions.path(it).takeIf(JsonNode::isString)?.asString() }
    }

    private companion object {
        val GRADLE_BUILD_SCRIPTS = listOf("build.gradle.kts", "build.gradle")

        val TOML_MAPPER = TomlMapper()

        /** The Java level forms in the order in which the first one found wins. */
        val JAVA_LEVEL_PRIORITY = listOf(
            GradleLevelForm.RELEASE,
            GradleLevelForm.COMPATIBILITY,
            GradleLevelForm.TOOLCHAIN,
        )

        /** Plugins that make the root script a JVM build. */
        val JAVA_PLUGIN_IDS = setOf("java", "java-library", "application", "org.jetbrains.kotlin.jvm")

        val KOTLIN_FORMS = listOf(
            "kotlin-jvm-target" to GradleLevelForm.JVM_TARGET,
            "kotlin-language" to GradleLevelForm.LANGUAGE,
            "kotlin-api" to GradleLevelForm.API,
        )

        /**
         * This holds every name of every form, for the cheap substring prefilter applied before
         * scanning.
         */
        val ALL_FORMS = GradleLevelForm.entries.flatMap { it.names }
    }
}
