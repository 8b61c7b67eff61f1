/*
 * Reads a Maven pom to report its Java level and, where the pom sets them, its Kotlin JVM target,
 * language and API levels, and writes a chosen level back as text splices. Both fetchLevels and
 * formatLevel depend on findSites. It collects matching elements from the pom's properties and
 * from the configuration of the relevant compiler plugin, resolves `${name}` references to the
 * property they name, and ranks the results. formatLevel rewrites every site it finds; for Java
 * alone, when there is none, buildPropertySplice inserts a maven.compiler.release property,
 * creating a properties element if needed. Each call parses the text afresh, so nothing is kept
 * between calls.
 */
package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/**
 * The language levels a Maven pom sets: Java, the Kotlin JVM target, and the Kotlin
 * language and API versions.
 */
class MavenLevelSource : LevelSource {
    override val kinds = setOf("maven")

    override val aliases = setOf("java", "kotlin-jvm-target", "kotlin-language", "kotlin-api")

    override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
        val manifest = context.project.manifest
        // An unreadable manifest yields no levels at all, not even the default Java entry.
        val text = context.files.read(manifest) ?: return emptyList()
        val xml = XmlParser(text)
        val installed = JdkVersions.installedJdkVersions(context)
        val levels = mutableListOf<LevelResponse>()

        val javaSites = findSites(xml, "java")
        val javaSite = javaSites.firstOrNull()
        // Only the first, highest-ranked site supplies the current value; when parseJvmTarget
        // gives null, current stays null and the label falls back to "default".
        val javaVersion = javaSite?.value?.let(JdkVersions::parseJvmTarget)
        // The Java entry is added even when no site sets it, so it can still be chosen, while
        // sourceFile and line stay null.
        levels += LevelResponse(
            key = "java",
            label = "Java",
            current = javaVersion?.toString(),
            currentLabel = javaVersion?.let { "Java $it" } ?: "default",
            sourceFile = javaSites.takeIf { it.isNotEmpty() }?.let { manifest },
            line = javaSite?.line,
            target = manifest,
            options = JdkVersions.jdkLevelOptions(installed, false),
            // Only when no site sets the Java version.
            note = "Set nowhere: the compiler plugin's default applies. Choosing adds maven.compiler.release"
                .takeIf { javaSites.isEmpty() },
        )

        // The kotlin.version property feeds the options of the Kotlin language and API levels.
        val kotlinVersion = xml.root?.let { root ->
            xml.findPath(root, "properties", "kotlin.version").firstOrNull()?.let { xml.toSite(it)?.value }
        }
        for (key in listOf("kotlin-jvm-target", "kotlin-language", "kotlin-api")) {
            val sites = findSites(xml, key)
            // Unlike Java, a Kotlin level with no site is left out of the result entirely.
            if (sites.isEmpty()) continue
            val site = sites.first()
            val isTarget = key == "kotlin-jvm-target"
            // Only the JVM target is normalized; language and API versions are reported exactly as
            // written in the pom.
            val version = if (isTarget) KotlinVersions.normalizeJvmTarget(site.value) else site.value
            levels += LevelResponse(
                key = key,
                label = if (isTarget) "Kotlin JVM target" else if (key == "kotlin-language") "Kotlin language" else "Kotlin API",
                current = version,
                currentLabel = if (isTarget) "JVM $version" else "Kotlin $version",
                sourceFile = manifest,
                line = site.line,
                target = manifest,
                options = if (isTarget) {
                    KotlinVersions.jvmLevelOptions(installed)
                } else {
                    KotlinVersions.kotlinLevelOptions(kotlinVersion)
                },
            )
        }
        return levels
    }

    /** Writes [value] into the pom [text] at the sites of [response]'s level. */
    override fun formatLevel(response: LevelResponse, value: String, text: String?): String {
        // A null text is treated as a missing file and fails the write.
        val original = text ?: throw WriteException(
            "${response.target} is not there to write the ${response.label} into."
        )
        val xml = XmlParser(original)
        val sites = findSites(xml, response.key)
        if (sites.isNotEmpty()) {
            // Keep the 1.x notation for Java 8 and below where a site already uses it.
            val major = JdkVersions.parseJvmTarget(value)
            // Every site is rewritten, not just the first, so a property and a plugin setting for
            // the same level stay in step. For example, with value "8" a site holding "1.7"
            // becomes "1.8", while with value "11" it becomes "11".
            val edits = sites.map { site ->
                val out = if (
                    response.key == "java" &&
                    site.value.startsWith("1.") && major != null && major <= 8
                ) "1.$major" else value
                site.splice(out)
            }
            return Splice.spliceText(original, edits)
        }
        // Kotlin levels are never added from scratch; if their sites have gone, the write fails.
        if (response.key != "java") throw WriteException(
            "${response.target} no longer sets the ${response.label}."
        )
        // No Java site yet: add maven.compiler.release to the pom's properties.
        val root = xml.root ?: throw WriteException(
            "${response.target} could not be read as a pom."
        )
        // The indent unit is taken from the text's common indentation, with two spaces as the
        // fallback passed to commonIndent.
        fun splice(newText: String): String =
            Splice.spliceText(newText, listOf(buildPropertySplice(xml, root, value, TextLines.commonIndent(newText, "  "))))
        return splice(original)
    }

    /**
     * Builds a single splice that adds the property. It is a zero-width insertion, except where an
     * empty element is replaced outright by an open and close pair.
     */
    private fun buildPropertySplice(xml: XmlParser, root: SyntaxNode, version: String, indent: String): Splice {
        val prop = "maven.compiler.release"
        val rendered = "<$prop>$version</$prop>"
        val properties = xml.findChild(root, "properties")
        if (properties != null) {
            // With existing properties, the new line follows the last child and copies that
            // child's indentation.
            val last = xml.childElements(properties).lastOrNull()
            if (last != null) {
                val pad = TextLines.indentAt(xml.getBytes(), last.startOffset())
                return Splice(last.endOffset(), last.endOffset(), "\n$pad$rendered")
            }
            // A self-closing <properties/> grows a body here.
            val pad = TextLines.indentAt(xml.getBytes(), properties.startOffset())
            // A self-closing tag is replaced whole; otherwise the property is inserted just before
            // the closing tag, one indent unit deeper than the properties tag.
            return if (null != properties["EmptyElemTag"]) {
                Splice(properties.startOffset(), properties.endOffset(), "<properties>\n$pad$indent$rendered\n$pad</properties>")
            } else {
                val insertAt = xml.contentEnd(properties)
                Splice(insertAt, insertAt, "\n$pad$indent$rendered\n$pad")
            }
        }
        // No properties element yet: create one ahead of the first dependencyManagement,
        // dependencies or build section.
        val next = xml.childElements(root).firstOrNull {
            xml.elementName(it) in setOf("dependencyManagement", "dependencies", "build")
        }
        if (next != null) {
            val pad = TextLines.indentAt(xml.getBytes(), next.startOffset())
            val lineStart = TextLines.lineStart(xml.getBytes(), next.startOffset())
            // When the following section shares a line with the root's opening tag, the block goes
            // directly before it with its own newlines. Otherwise it goes at the start of that
            // section's line, reusing that line's indent, and is followed by a blank line. For
            // example, with `  <dependencies>` on its own line and pad "  ", the result is `
            // <properties>` and then the property at pad plus one indent unit.
            val insertAt = if (lineStart <= root.startOffset()) next.startOffset() else lineStart
            val lead = if (lineStart <= root.startOffset()) "\n$indent" else pad
            val tail = if (lineStart <= root.startOffset()) "\n$indent" else "\n\n"
            return Splice(
                insertAt, insertAt,
                "${lead}<properties>\n$lead$indent$rendered\n${lead}</properties>$tail"
            )
        }
        if (null != root["EmptyElemTag"]) {
            // The root's name is reused when rebuilding it, and "project" is used if no name is
            // available.
            val rootName = xml.elementName(root).ifEmpty { "project" }
            return Splice(
                root.startOffset(), root.endOffset(),
                "<$rootName>\n${indent}<properties>\n$indent$indent$rendered\n$indent</properties>\n</$rootName>"
            )
        }
        // Otherwise the new properties element goes before the root's closing tag.
        val insertAt = xml.contentEnd(root)
        val lineStart = TextLines.lineStart(xml.getBytes(), insertAt)
        // Inserting at the start of the closing tag's line keeps that tag's indentation; if that
        // line is also where the root starts, the insertion goes directly before the closing tag
        // instead.
        val safe = if (lineStart <= root.startOffset()) insertAt else lineStart
        val lead = if (lineStart <= root.startOffset()) "\n$indent" else indent
        return Splice(safe, safe, "${lead}<properties>\n$indent$indent$rendered\n$indent</properties>\n")
    }

    /**
     * Returns the sites for one level key, ranked by priorityOf and then by position. For example,
     * a pom setting maven.compiler.source to 11 and java.version to 17 reports 11 first, because
     * source ranks 1 and java.version ranks 2.
     */
    private fun findSites(xml: XmlParser, key: String): List<LevelSite> {
        val root = xml.root ?: return emptyList()
        // Every properties element findPath returns contributes its children, and these children
        // also serve as targets for reference lookups.
        val properties = xml.findPath(root, "properties")
        val candidates = properties.flatMap { xml.childElements(it) }

        val candidateNames: Set<String>
        val pluginArtifact: String
        val configNames: Set<String>
        when (key) {
            "java" -> {
                candidateNames = javaVersionKeys
                pluginArtifact = "maven-compiler-plugin"
                configNames = setOf("release", "source", "target")
            }
            "kotlin-jvm-target" -> {
                candidateNames = setOf("kotlin.compiler.jvmTarget")
                pluginArtifact = "kotlin-maven-plugin"
                configNames = setOf("jvmTarget")
            }
            "kotlin-language" -> {
                candidateNames = setOf("kotlin.compiler.languageVersion")
                pluginArtifact = "kotlin-maven-plugin"
                configNames = setOf("languageVersion")
            }
            else -> {
                candidateNames = setOf("kotlin.compiler.apiVersion")
                pluginArtifact = "kotlin-maven-plugin"
                configNames = setOf("apiVersion")
            }
        }

        // A `${name}` reference resolves to the site of that property in the pom's properties, so
        // an edit lands on the property and not on the reference; null if no such property exists.
        fun literalOf(site: LevelSite): LevelSite? {
            // A plain value is returned as is; "${java.version}" strips down to the name
            // java.version, which is then looked up among the properties.
            val refName = site.value.removeSurrounding("\${", "}").takeIf { site.value.startsWith("\${") } ?: return site
            return candidates.firstOrNull { xml.elementName(it) == refName }?.let { xml.toSite(it) }
        }

        // A property that refers to another, unknown here, is kept as written.
        val fromProperties = candidates
            .filter { xml.elementName(it) in candidateNames }
            .mapNotNull { node -> xml.toSite(node)?.let { priorityOf(xml.elementName(node)) to (literalOf(it) ?: it) } }

        // Compiler plugin settings are read from both build/plugins and build/pluginManagement. A
        // configuration value that refers to a property yields that property's position, so
        // distinctBy keeps a single entry for it.
        val fromPlugins = (
            xml.findPath(root, "build", "plugins", "plugin") +
                xml.findPath(root, "build", "pluginManagement", "plugins", "plugin")
            )
            .filter { plugin ->
                xml.findChild(plugin, "artifactId")?.let { xml.toSite(it)?.value } == pluginArtifact
            }
            .flatMap { plugin -> xml.findPath(plugin, "configuration").flatMap { xml.childElements(it) } }
            .filter { xml.elementName(it) in configNames }
            .mapNotNull { config ->
                val site = xml.toSite(config) ?: return@mapNotNull null
                // If the referred property does not exist, the entry is dropped. Its priority
                // still comes from the configuration element's name, so `<release>${x}</release>`
                // ranks 0.
                literalOf(site)?.let { priorityOf(xml.elementName(config)) to it }
            }

        // Ordered by priority, then by position; one site per position.
        return (fromProperties + fromPlugins).sortedWith(
            compareBy({ it.first }, { it.second.start })
        ).map { it.second }.distinctBy { it.start }
    }

    /** Lower number sorts first. */
    private fun priorityOf(name: String): Int = when (name) {
        "maven.compiler.release" -> 0
        "release" -> 0
        "java.version" -> 2
        else -> 1
    }

    private companion object {
        /**
         * Property names that can set the Java level. Every one of them ranks 1 except release, at
         * 0, and java.version, at 2.
         */
        val javaVersionKeys = setOf(
            "maven.compiler.release",
            "maven.compiler.source",
            "maven.compiler.target",
            "java.version",
        )
    }
}
