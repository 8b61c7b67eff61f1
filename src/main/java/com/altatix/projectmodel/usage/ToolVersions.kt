/*
 * Finds pinned tool versions (jdk, node, python, go, rust) in version-manager files of a directory
 * and of each directory that view.ancestors returns for it. Each reader turns one kind of file
 * into Pins through parsePin, which drops alias values and unparseable versions, adds a vendor for
 * jdk, and records the file and line as Evidence. detectAll merges every source, and detectKind
 * looks up a single kind in .tool-versions and mise configs only.
 */
package com.altatix.projectmodel.usage

import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.version.Version
import app.detect.FileView
import app.detect.JdkVendors
import app.detect.MavenVersionFinder
import app.detect.PathUtils
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

object ToolVersions {
    /**
     * Maps tool names as written in .tool-versions and mise configs to pin kinds. Tools missing
     * from the map are skipped by both readers, and detectKind can pass its own map instead.
     */
    private val toolAliases =
        mapOf(
            "java" to "jdk",
            "nodejs" to "node",
            "node" to "node",
            "python" to "python",
            "golang" to "go",
            "go" to "go",
            "rust" to "rust",
        )

    // files whose first line holds a version, with the kind each pins
    private val versionFileKinds =
        listOf(
            ".java-version" to "jdk",
            ".go-version" to "go",
            ".nvmrc" to "node",
            ".node-version" to "node",
            ".python-version" to "python",
        )

    /**
     * Paths relative to the scanned directory, tried in this order. readMiseConfigs uses only the
     * first one that exists.
     */
    private val miseConfigFiles =
        listOf(
            "mise.toml",
            ".mise.toml",
            ".config/mise.toml",
            "mise/config.toml",
            ".config/mise/config.toml",
        )

    // values starting with these (case-insensitively) are aliases, not pinned versions
    private val unpinnedPrefixes = listOf("lts", "latest", "system", "stable", "node", "ref:", "path:")

    private val tomlMapper = TomlMapper.builder().build()

    fun detectAll(
        dir: String,
        view: FileView,
    ): Map<String, Pin> {
        // putIfAbsent keeps the first pin of each kind, so an earlier directory in ancestors order
        // shadows later ones. Inside one directory, the source that comes earlier in collectPins
        // wins, so a node pin in .tool-versions beats one in .nvmrc.
        val result = mutableMapOf<String, Pin>()
        view.ancestors(dir).forEach { ancestor ->
            collectPins(ancestor, view).forEach { pin ->
                result.putIfAbsent(pin.kind, pin)
            }
        }
        return result
    }

    /**
     * Stops at the first ancestor that yields a pin of the requested kind. A jdk pinned only in
     * .sdkmanrc or .java-version gives null here, because those files aren't read.
     */
    fun detectKind(
        dir: String,
        view: FileView,
        kind: String,
        aliases: Map<String, String> = toolAliases,
    ): Pin? =
        view.ancestors(dir)
            .firstNotNullOfOrNull { ancestor ->
                (readToolVersions(ancestor, view, aliases) + readMiseConfigs(ancestor, view, aliases))
                    .find { it.kind == kind }
            }

    /**
     * The order of these readers is the precedence detectAll applies within one directory.
     */
    private fun collectPins(
        dir: String,
        view: FileView,
    ): List<Pin> =
        readToolVersions(dir, view) +
            readMiseConfigs(dir, view) +
            readSdkmanrc(dir, view) +
            versionFileKinds.mapNotNull { (file, kind) -> readFirstLine(dir, view, file, kind) }

    private fun readToolVersions(
        dir: String,
        view: FileView,
        aliases: Map<String, String> = toolAliases,
    ): List<Pin> {
        val path = PathUtils.join(dir, ".tool-versions")
        val text = view.read(path) ?: return emptyList()
        return ToolVersionsFile.parseEntries(text).mapNotNull { entry ->
            val kind = aliases[entry.tool] ?: return@mapNotNull null
            // first() cannot fail, because parseEntries only emits lines with at least one
            // version. Any further versions on the line are ignored.
            parsePin(kind, entry.versions.first(), Evidence(path, entry.line, "the project's .tool-versions"))
        }
    }

    private fun readMiseConfigs(
        dir: String,
        view: FileView,
        aliases: Map<String, String> = toolAliases,
    ): List<Pin> {
        miseConfigFiles.forEach { file ->
            val path = PathUtils.join(dir, file)
            val text = view.read(path) ?: return@forEach
            // Both returns leave the whole function. A file that doesn't parse as TOML yields no
            // pins, and the files after it are not tried.
            val root = runCatching { tomlMapper.readTree(text) }.getOrNull() ?: return emptyList()
            return root.path("tools").properties().mapNotNull { (tool, value) ->
                val kind = aliases[tool] ?: return@mapNotNull null
                val version =
                    when {
                        // The plain form, where the tool maps directly to a version string.
                        value.isString -> value.asString()
                        // array form: the first listed version
                        value.isArray -> value.values().firstOrNull()?.versionText()
                        // object form: its `version` key, if that is a string
                        else -> value.path("version").versionText()
                    } ?: return@mapNotNull null
                // line of the tool's key, from a separate parse of the text
                val line = TomlTree.parse(text)?.lineOf(listOf("tools"), tool)
                parsePin(kind, version, Evidence(path, line, "the project's $file"))
            }
        }
        return emptyList()
    }

    private fun JsonNode.versionText(): String? = if (isString) asString() else null

    private fun readSdkmanrc(
        dir: String,
        view: FileView,
    ): List<Pin> {
        val path = PathUtils.join(dir, ".sdkmanrc")
        val text = view.read(path) ?: return emptyList()
        // Without a java property there is no pin. The line number comes from a separate lookup of
        // the same key.
        val value = MavenVersionFinder.propertyValue(text, "java") ?: return emptyList()
        return listOfNotNull(
            parsePin("jdk", value, Evidence(path, MavenVersionFinder.propertyLine(text, "java"), "SDKMAN's .sdkmanrc")),
        )
    }

    private fun readFirstLine(
        dir: String,
        view: FileView,
        file: String,
        kind: String,
    ): Pin? {
        val path = PathUtils.join(dir, file)
        val text = view.read(path) ?: return null
        val line = text.lineSequence().firstOrNull() ?: return null
        return parsePin(kind, line.trim(), Evidence(path, 1, "the project's $file"))
    }

    private fun parsePin(
        kind: String,
        raw: String,
        evidence: Evidence,
    ): Pin? {
        val value = raw.lowercase()
        // The check runs on the lowercased text, so values such as "LTS/iron" or "System" give no
        // pin. Version.parse still receives the original text.
        if (unpinnedPrefixes.any { value.startsWith(it) }) return null
        val version = Version.parse(raw) ?: return null
        // vendor from the text before the version, else from the whole value
        val vendor =
            if (kind == "jdk") {
                // Outside jdk the vendor stays null.
                JdkVendors.vendorFromName(raw.substringBefore(version.toString())) ?: JdkVendors.vendorFromName(raw)
            } else {
                null
            }
        return Pin(kind, version, vendor, evidence)
    }

    /**
     * One pinned tool: its kind, the parsed version, a vendor that is set only for jdk, and the
     * file and line where it was found.
     */
    data class Pin(
        val kind: String,
        val version: Version,
        val vendor: String?,
        val evidence: Evidence,
    )
}
