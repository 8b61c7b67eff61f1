package com.altatix.projectmodel.php

import com.altatix.client.Json
import app.detect.JsonLineFinder
import tools.jackson.databind.JsonNode
import java.util.Locale

/**
 * A parsed view of a Composer `composer.json`: the scripts, the dependency tables, and the
 * `name`.
 *
 * @property name the `composer.json` `name` (`vendor/package`), or null when absent/blank.
 * @property scripts each named script; its body lines run in array order.
 * @property requires every non-platform `require` / `require-dev` entry, flattened with its table.
 * @property php the platform `require.php` constraint (its `table` is always `require`), or null
 *   when absent.
 */
data class ComposerManifest(
    val name: String?,
    val scripts: List<ComposerScript>,
    val requires: List<ComposerRequire>,
    val php: ComposerRequire?,
) {

    /** Whether [pkg] is one of [requires], ignoring case. */
    fun requires(pkg: String): Boolean = requires.any { it.name.equals(pkg, ignoreCase = true) }

    companion object {

        /** Dependency tables parsed, in order, each with its scope. */
        val TABLES = linkedMapOf(
            "require" to null,
            "require-dev" to "dev",
        )

        /** Parse [json] into a [ComposerManifest], or null for a malformed file. */
        fun parse(json: String): ComposerManifest? {
            // Malformed JSON and a root that is an array or scalar both yield null rather than
            // throwing.
            val root = runCatching { Json.mapper.readTree(json) }.getOrNull()
                ?.takeIf { it.isObject } ?: return null

            // `scripts-descriptions` supplies each script's `description`.
            val descriptions = root.path("scripts-descriptions")
            // A script is dropped when its body yields no strings, such as an empty array, an
            // object or a number.
            val scripts = root.path("scripts").properties().mapNotNull { (key, value) ->
                val commands = value.toStringList().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                ComposerScript(
                    name = key,
                    commands = commands,
                    description = descriptions.path(key).takeIf { it.isString }?.asString(),
                    line = JsonLineFinder.findLine(json, listOf("scripts", key)),
                )
            }

            // `require` entries come before `require-dev` ones, and a package listed in both
            // tables appears twice.
            val requires = TABLES.keys.flatMap { table ->
                root.path(table).properties().mapNotNull { (name, value) ->
                    if (!value.isString) return@mapNotNull null
                    ComposerRequire(
                        table = table,
                        name = name,
                        constraint = value.asString(),
                        line = JsonLineFinder.findLine(json, listOf(table, name)),
                    )
                }
            }

            // Null when absent or blank.
            val name = root.path("name").takeIf { it.isString }?.asString()?.takeIf { it.isNotBlank() }

            // Platform packages are dropped from the requires; `require.php` is kept separately
            // as the typed constraint.
            val deps = requires.filterNot { isPlatformPackage(it.name) }
            // Looks in the unfiltered list, because the platform filter above removes `php`. Only
            // `require` counts, so a `php` entry in `require-dev` is ignored.
            val php = requires.firstOrNull { it.table == "require" && it.name.equals("php", ignoreCase = true) }

            return ComposerManifest(name, scripts, deps, php)
        }

        /** A string (one command) or a JSON array of strings (several commands, in order). */
        private fun JsonNode.toStringList(): List<String> = when {
            isString -> listOf(asString())
            // Non-string elements are skipped, so `["a", 1, "b"]` gives `["a", "b"]`.
            isArray -> values().filter { it.isString }.map { it.asString() }
            else -> emptyList()
        }

        /** Whether [name] is a Composer platform package (`php`, `ext-*`, `lib-*`, `hhvm`, `composer*`). */
        fun isPlatformPackage(name: String): Boolean {
            // A slash marks a `vendor/package` name, so `composer/composer` or `php-x/y` stays a
            // regular dependency.
            if (name.contains('/')) return false
            // Locale.ROOT keeps lowercasing independent of the default locale, which can change
            // how `I` lowercases.
            val lower = name.lowercase(Locale.ROOT)
            return lower == "php" || lower.startsWith("php-") ||
                lower.startsWith("ext-") ||
                lower.startsWith("lib-") || lower == "hhvm" ||
                lower == "composer" ||
                lower.startsWith("composer-")
        }
    }
}
