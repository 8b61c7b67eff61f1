package com.altatix.projectmodel.dart

import com.altatix.client.Json
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.usage.ToolVersions
import app.detect.FileView
import app.detect.JsonLineFinder
import app.detect.PathUtils
import tools.jackson.databind.JsonNode

/**
 * The Flutter **version-pin** seams. A Flutter app pins which Flutter SDK it builds against out-of-band:
 * `.fvmrc`, `.fvm/fvm_config.json`, or a mise-managed `flutter` (read through [ToolVersions]).
 *
 * Parsers are total.
 */
internal object FlutterPins {
    /** FVM pin files checked, nearest-first: `.fvmrc`(`{"flutter":"v"}`) then `fvm_config.json`(key `flutterSdkVersion`). */
    val versionSources: List<Pair<String, String>> =
        listOf(
            ".fvmrc" to "flutter",
            ".fvm/fvm_config.json" to "flutterSdkVersion",
        )

    /**
     * Mise / asdf config files that may pin a `flutter` core version. Only used to strip a
     * repo-relative config-file suffix back to the directory holding that config file;
     * [ToolVersions] does its own scanning internally.
     */
    val toolConfigFiles: List<String> =
        listOf(
            ".tool-versions",
            "mise.toml",
            ".mise.toml",
            ".config/mise.toml",
            "mise/config.toml",
            ".config/mise/config.toml",
        )

    /**
     * The effective pinned Flutter version together with whether the winning seam was an **FVM pin**
     * (`.fvmrc` / `fvm_config.json`) — vs. a plain mise `flutter` pin.
     *
     * @property version The pinned Flutter version.
     * @property fvm `true` iff the winning seam was an FVM pin; `false` iff it was
     *   a mise / `.tool-versions` pin.
     */
    data class Pin(
        val version: Decided<String>,
        val fvm: Boolean,
    )

    /**
     * The effective Flutter pin for the project containing [path]: the FVM pin (`.fvmrc` /
     * `fvm_config.json`) nearest the manifest, else a mise `.tool-versions` / `mise.toml` `flutter`
     * pin, else `null`. Total: missing / malformed seams read as absent.
     *
     * **Nearest-wins across the two seam families.** The FVM pin wins when its directory is at least
     * as deep as the mise pin's own directory (or when the mise pin's directory is unknown);
     * otherwise the mise pin wins.
     */
    fun resolve(
        path: String,
        fileView: FileView,
    ): Pin? {
        // Ancestors are walked nearest-first, and within one directory `.fvmrc` is tried before
        // `fvm_config.json`, so the first hit is the nearest FVM pin.
        val fvmPin: Pair<String, Decided<String>>? =
            fileView.ancestors(path).firstNotNullOfOrNull { dir ->
                versionSources.firstNotNullOfOrNull { (rel, key) ->
                    readPinnedVersion(PathUtils.join(dir, rel), key, fileView)?.let { dir to it }
                }
            }
        val mise = ToolVersions.detectKind(path, fileView, "flutter", mapOf("flutter" to "flutter"))
        // If the mise evidence file matches no known config name, this stays null and any FVM pin
        // wins.
        val misePinDir: String? = mise?.evidence?.file?.let { miseFile ->
            // The repo-relative dir of the mise pin = the config file with its tool-config
            // suffix stripped (longest suffixes first, so `.config/mise/config.toml` isn't
            // mistaken for `mise/config.toml`).
            val cfgBase = toolConfigFiles.sortedByDescending { it.length }.find { miseFile == it || miseFile.endsWith("/$it") }
            // A config file at the repo root, such as `.tool-versions`, gives an empty dir, so any
            // FVM pin found beats it.
            cfgBase?.let { miseFile.removeSuffix(it).removeSuffix("/") }
        }
        // Depth is compared by path length. For example, an FVM pin in `apps/a` (6) beats a mise
        // pin in `apps` (4), but an FVM pin in `apps` loses to a mise pin in `apps/a`.
        if (fvmPin != null && (mise == null || misePinDir == null || fvmPin.first.length >= misePinDir.length)) {
            // An fvm pin at least as deep as the mise pin's dir beats it.
            return Pin(fvmPin.second, fvm = true)
        }
        // No fvm pin shadows the mise pin → mise hoists as-is.
        if (mise != null) return Pin(Decided(mise.version.toString(), mise.evidence), fvm = false)
        return null
    }

    /** Pinned version at [path], preferring [primaryKey] then `flutter`. Missing/malformed → null. */
    private fun readPinnedVersion(
        path: String,
        primaryKey: String,
        fileView: FileView,
    ): Decided<String>? {
        val text = fileView.read(path) ?: return null
        // Malformed JSON reads as absent, so the search moves on to the next pin file or ancestor
        // instead of failing.
        val node: JsonNode = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
        // When the primary key is already `flutter`, the same key is simply checked twice.
        for (key in listOf(primaryKey, "flutter")) {
            val v = node.path(key)
            // Non-string values, such as a bare number, are ignored rather than converted.
            if (v.isString) {
                val version = v.asString()?.trim()
                // A blank or whitespace-only value falls through to the next key.
                if (!version.isNullOrEmpty()) {
                    return Decided(
                        value = version,
                        evidence =
                            Evidence(
                                file = path,
                                line = JsonLineFinder.findLine(text, listOf(key)),
                                why = "FVM's ${path.substringAfterLast('/')} pins Flutter $version",
                            ),
                    )
                }
            }
        }
        return null
    }
}
