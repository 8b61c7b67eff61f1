/*
 * Reports user-wide default toolchains from version managers as DEFAULT usages, appended to one
 * list in a fixed order: SDKMAN's current java link, the nvm, pyenv, jenv and goenv version files,
 * asdf's `~/.tool-versions`, then mise's config.toml tools table. A missing file, or a value
 * Version.parse rejects, adds nothing without stopping the later sources.
 */
package app.detect

import com.altatix.projectmodel.usage.ToolVersionsFile
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.version.Version

import tools.jackson.dataformat.toml.TomlMapper

import java.nio.file.Files
import java.nio.file.Path

/**
 * Toolchains set as user-wide defaults by version managers: SDKMAN, nvm, pyenv, jenv, goenv,
 * asdf's `~/.tool-versions` and mise's `config.toml`.
 */
class VersionManagerDetector : UsageFinder {

    override fun findUsages(ctx: UsageContext): List<Usage> {
        val p = ctx.toolDirs
        return buildList {
            val sdkmanCurrent = p.sdkmanHome.resolve("candidates/java/current")
            // Files.exists follows the link, so a dangling current link is skipped; this usage
            // carries a home but no version.
            if (Files.exists(sdkmanCurrent)) {
                add(
                    Usage(
                        "jdk", Usage.DEFAULT, "SDKMAN's default",
                        // The real path where it can be resolved, else the link itself.
                        home = runCatching { sdkmanCurrent.toRealPath() }.getOrDefault(sdkmanCurrent).toString(),
                        file = ctx.displayPath(sdkmanCurrent),
                    ))
            }
            fun versionFile(kind: String, file: Path, why: String) {
                // Uses the first non-blank trimmed line, e.g. "\n  18.17.0\n" gives "18.17.0"; an
                // absent or blank file adds nothing.
                val line = ctx.readSmallFile(file)?.lineSequence()?.map { it.trim() }
                    ?.firstOrNull { it.isNotEmpty() } ?: return
                // Aliases such as "lts/*" and "system" name no version.
                if (line.startsWith("lts") || line == "system") return
                Version.parse(line)?.let {
                    add(
                        Usage(
                            kind, Usage.DEFAULT, why, version = it,
                            vendor = if (kind == "jdk") JdkVendors.vendorFromName(line) else null,
                            file = ctx.displayPath(file), line = 1
                        ))
                }
            }
            // Only the jdk kind gets a vendor, read from the same text as the version.
            versionFile("node", p.nvmDir.resolve("alias/default"), "nvm's default")
            versionFile("python", p.pyenvRoot.resolve("version"), "pyenv's global version")
            versionFile("jdk", p.jenvRoot.resolve("version"), "jenv's global version")
            versionFile("go", p.goenvRoot.resolve("version"), "goenv's global version")
            ctx.readSmallFile(ctx.userHome.resolve(".tool-versions"))
                ?.let(ToolVersionsFile::parseEntries)
                ?.forEach { entry ->
                    val kind = VERSION_MANAGER_TOOLS[entry.tool] ?: return@forEach
                    // Only the entry's first listed version is used; tools missing from
                    // VERSION_MANAGER_TOOLS were skipped above.
                    val v = entry.versions.first()
                    Version.parse(v)
                        ?.let {
                            add(
                                Usage(
                                    kind, Usage.DEFAULT, "asdf's global version", version = it,
                                    vendor = if (kind == "jdk") JdkVendors.vendorFromName(v) else null,
                                    file = "~/.tool-versions", line = entry.line
                                ))
                        }
                }
            ctx.readSmallFile(p.miseConfigDir.resolve("config.toml"))?.let {
                // Malformed TOML yields null here, so only mise is skipped.
                val doc = runCatching { TOML_MAPPER.readTree(it) }.getOrNull()
                // path() returns a missing node rather than null, so a config without a tools
                // table iterates nothing.
                doc?.path("tools")?.properties()?.forEach { (tool, value) ->
                    val kind = VERSION_MANAGER_TOOLS[tool] ?: return@forEach
                    // A tool value may be a string or an array; an array contributes its first
                    // element and non-string values are skipped, e.g. `java = ["21", "17"]` gives
                    // 21.
                    val raw = (if (value.isArray) value.values().firstOrNull() else value)
                        ?.takeIf { v -> v.isString }
                        ?.asString()
                        ?: return@forEach
                    Version.parse(raw)
                        ?.let {
                            add(
                                Usage(
                                    kind, Usage.DEFAULT, "mise's global version", version = it,
                                    vendor = if (kind == "jdk") JdkVendors.vendorFromName(raw) else null,
                                    file = ctx.displayPath(p.miseConfigDir.resolve("config.toml"))
                                ))
                        }
                }
            }
        }
    }

    private companion object {
        /**
         * Maps asdf and mise tool names to usage kinds; nodejs/node and golang/go share one kind.
         */
        val VERSION_MANAGER_TOOLS = mapOf(
            "java" to "jdk",
            "nodejs" to "node",
            "node" to "node",
            "python" to "python",
            "golang" to "go",
            "go" to "go",
        )

        val TOML_MAPPER = TomlMapper.builder().build()
    }
}
