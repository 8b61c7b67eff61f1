package com.altatix.projectmodel.nativebuild

import com.altatix.client.Json
import app.detect.FileView
import app.detect.PathUtils
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path

/** The `vcpkg.json` manifest of a native module. */
data class VcpkgManifest(
    /** Manifest path, also the `source` of each dependency. */
    val file: String,
    /** `vcpkg-configuration.json` path when present, else null. */
    val configuration: String?,
    val dependencies: List<NativeDependency>,
) {
    companion object {
        const val MANIFEST = "vcpkg.json"
        const val CONFIGURATION = "vcpkg-configuration.json"

        /** The environment variable naming the vcpkg root. */
        const val ROOT = "VCPKG_ROOT"

        /** Read `<moduleDir>/vcpkg.json`, or null when it is unreadable, unparseable or not a JSON object. */
        fun loadManifest(moduleDir: String, files: FileView): VcpkgManifest? {
            val path = PathUtils.join(moduleDir, MANIFEST)
            // A parse failure yields null instead of throwing.
            val root = (files.read(path) ?: return null).let { text -> runCatching { Json.mapper.readTree(text) }.getOrNull() }
            if (root == null || !root.isObject) return null
            // The configuration file is only checked for existence, never read.
            val configuration = PathUtils.join(moduleDir, CONFIGURATION).takeIf { files.exists(it) }
            // An absent "dependencies" yields an empty list; entries that fail to parse are
            // skipped.
            val dependencies = root.path("dependencies").mapNotNull { parseDependency(it, path) }
            return VcpkgManifest(path, configuration, dependencies)
        }

        /**
         * The vcpkg cmake toolchain (`scripts/buildsystems/vcpkg.cmake`) under [vcpkgRoot];
         * null when it is not a regular file.
         */
        fun findToolchainFile(vcpkgRoot: Path): Path? =
            vcpkgRoot.resolve("scripts/buildsystems/vcpkg.cmake").takeIf { Files.isRegularFile(it) }

        private fun parseDependency(node: JsonNode, source: String): NativeDependency? {
            // A bare string entry is just a name with no detail; a blank one is dropped.
            if (node.isString) return node.asString().ifBlank { null }?.let { NativeDependency(it, null, source, null) }
            if (!node.isObject) return null
            val name = node.path("name").takeIf { it.isString }?.asString()?.ifBlank { null } ?: return null
            // Parts keep this order: version, features, platform, host.
            // {"name":"fmt","version>=":"10","features":["a",{"name":"b"}],"host":true} gives ">=
            // 10 · [a, b] · host"; blank or non-string values add nothing.
            val parts = listOfNotNull(
                node.path("version>=").takeIf { it.isString }?.asString()?.ifBlank { null }?.let { ">= $it" },
                node.path("features")
                    .mapNotNull { feature ->
                        if (feature.isObject) feature.path("name").takeIf { name -> name.isString }?.asString()?.ifBlank { null }
                        else feature.takeIf { name -> name.isString }?.asString()?.ifBlank { null }
                    }
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString(", ", prefix = "[", postfix = "]"),
                node.path("platform").takeIf { it.isString }?.asString()?.ifBlank { null },
                "host".takeIf { node.path("host").asBoolean(false) },
            )
            // With no parts the joined text is empty, so the detail becomes null.
            return NativeDependency(name, parts.joinToString(" · ").ifBlank { null }, source, null)
        }
    }
}
