package com.altatix.projectmodel.dart

import app.detect.JsonLineFinder
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * An immutable snapshot of one pubspec.yaml, built by [parse].
 */
data class Pubspec(
    /** `name:` — null when absent or blank. */
    val name: String?,

    /** `environment: sdk: "^3.5.0"` — its declared value and source line. */
    val dartSdk: PubspecValue?,

    /** `environment: flutter: ">=3.24.0"` — its declared value and source line. */
    val flutterSdk: PubspecValue?,

    /** Line of the `flutter: sdk: flutter` dependency — null for a pure-Dart package. */
    val flutter: Int?,

    /** `workspace:` member globs, in declaration order — empty when this isn't a workspace root. */
    val workspace: List<String>,

    /** `resolution: workspace` — this package is a workspace member. */
    val inWorkspace: Boolean,

    /** Resolvable dependencies (`dependencies:`, not `dev_dependencies:`) — names only. */
    val dependencies: Set<String>,

    /** `dev_dependencies:` — names only. */
    val devDependencies: Set<String>,

    /** `executables:` — exposed command name to source entrypoint, the command name when none is given. */
    val executables: Map<String, String>,
) {
    /** Whether [name] is a regular or dev dependency. */
    fun uses(name: String): Boolean = name in dependencies || name in devDependencies

    companion object {
        private val YAML = YAMLMapper.builder().build()

        /** Lenient snapshot of a declaration — null when the text doesn't parse to a mapping. */
        fun parse(text: String): Pubspec? {
            // Anything that doesn't parse, or parses to something other than a top-level mapping
            // (a list, a scalar), yields null rather than an exception.
            val root = runCatching { YAML.readTree(text) }.getOrNull()?.takeIf { it.isObject } ?: return null
            fun value(path: List<String>): PubspecValue? {
                var node: JsonNode = root
                // path() returns a missing node instead of null for an absent key, so a walk
                // through a missing section simply ends in a missing node.
                for (key in path) node = node.path(key)
                // Mappings, lists, absent keys and explicit YAML nulls give no value at all, even
                // if a line could be found.
                val value = node.scalarOrNull() ?: return null
                return PubspecValue(value, JsonLineFinder.findLine(text, path, YAML))
            }
            fun keys(path: List<String>): Set<String> =
                root.path(path.first()).takeIf { it.isObject }?.propertyNames()?.toSet() ?: emptySet()
            // Only the literal `sdk: flutter` counts; a hosted or versioned `flutter` entry leaves
            // [flutter] null.
            val flutterSdkDependency =
                root.path("dependencies").path("flutter").path("sdk").scalarOrNull() == "flutter"
            return Pubspec(
                name = root.path("name").scalarOrNull()?.takeIf { it.isNotBlank() },
                dartSdk = value(listOf("environment", "sdk")),
                flutterSdk = value(listOf("environment", "flutter")),
                flutter = if (flutterSdkDependency) {
                    // Reports the line of the `flutter:` key itself, not its nested `sdk:` line.
                    JsonLineFinder.findLine(text, listOf("dependencies", "flutter"), YAML)
                } else {
                    null
                },
                workspace = root.path("workspace").takeIf { it.isArray }?.values()
                    ?.mapNotNull { it.scalarOrNull() }.orEmpty(),
                inWorkspace = root.path("resolution").scalarOrNull() == "workspace",
                dependencies = keys(listOf("dependencies")),
                devDependencies = keys(listOf("dev_dependencies")),
                executables = root.path("executables").takeIf { it.isObject }?.let { executables ->
                    buildMap {
                        // A bare `tool:` with no value maps to itself, giving "tool" to "tool".
                        executables.properties().forEach { executable ->
                            put(executable.key, executable.value.scalarOrNull() ?: executable.key)
                        }
                    }
                }.orEmpty(),
            )
        }

        /**
         * Null nodes count as value nodes, so they are excluded here; numbers and booleans come
         * back as text, e.g. `sdk: 3` gives "3".
         */
        private fun JsonNode.scalarOrNull(): String? =
            if (isValueNode && !isNull) asString() else null
    }
}
