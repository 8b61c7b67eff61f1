package app.detect

import com.altatix.projectmodel.gradle.CatalogLibrary
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Parses a Gradle version catalog (TOML) into library coordinates and plugin ids, and maps its
 * keys to `libs.*` accessors.
 */
object CatalogParser {
  private val tomlMapper = TomlMapper.builder().build()

  /** Catalog key → library coordinates, parsed from the catalog [text]. */
  fun parseCatalog(text: String): Map<String, CatalogLibrary> {
    val root = tomlMapper.readTree(text)
    val versions = root.get("versions")
    // Without a `[libraries]` table the result is empty. A missing `[versions]` table only leaves
    // `version.ref` lookups unresolved.
    val libraries = root.get("libraries") ?: return emptyMap()
    return buildMap {
      for (key in libraries.propertyNames()) {
        val entry = libraries.get(key)
        val library = when {
          // `name = "group:artifact:version"` (or without version)
          entry.isString -> {
            val parts = entry.asString().split(':')
            // Fewer than two parts, or a blank group or artifact, drops the entry. For example
            // "org.foo:bar:1.2" gives "org.foo:bar" with version "1.2", and "org.foo:bar" gives
            // version null.
            if (parts.size >= 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
              CatalogLibrary(
                "${parts[0]}:${parts[1]}",
                parts.getOrNull(2)?.takeIf { it.isNotBlank() },
              )
            } else {
              null
            }
          }
          // `name = { module = "group:artifact", version = ... }` or the split `group`+`name` form
          else -> {
            // `module` takes precedence over `group` plus `name`; with neither, the entry is
            // skipped.
            val module = entry.textField("module") ?: entry.textField("group")?.let { group ->
              entry.textField("name")?.let { name -> "$group:$name" }
            }
            val versionNode = entry.get("version")
            val version = when {
              versionNode == null -> null
              versionNode.isString -> versionNode.asString()
              // A `ref` resolves through `[versions]`. An unknown ref, or an object without `ref`,
              // falls back to require/strictly/prefer on the version object itself.
              versionNode.isObject -> versionNode.textField("ref")?.let { ref ->
                versions?.get(ref).refVersion() ?: versionNode.versionFromObject()
              } ?: versionNode.versionFromObject()
              else -> null
            }
            module?.let { CatalogLibrary(it, version) }
          }
        } ?: continue
        put(key, library)
      }
    }
  }

  /** Catalog `[plugins]` alias → plugin id, parsed from the catalog [text]. Tolerates a missing
   *  table or a malformed catalog → empty map. */
  fun parsePluginIds(text: String?): Map<String, String> {
    // Unlike parseCatalog, a TOML parse failure here is swallowed.
    val root = text?.let { runCatching { tomlMapper.readTree(it) }.getOrNull() } ?: return emptyMap()
    val plugins = root.get("plugins") ?: return emptyMap()
    return buildMap {
      for ((key, entry) in plugins.properties()) {
        val id = when {
          entry.isObject -> entry.textField("id")
          entry.isString -> entry.asString().substringBefore(':') // tolerate "id:version" in the string form
          else -> null
        }?.takeIf { it.isNotBlank() } ?: continue
        // Keys are folded but not lowercased, unlike normalizeAlias; for example "kotlin-jvm"
        // becomes "kotlin.jvm".
        put(key.replace('-', '.').replace('_', '.'), id)
      }
    }
  }

  /** [parseCatalog] that yields no entries for a null catalog or a malformed one. */
  fun parseCatalogOrEmpty(text: String?): Map<String, CatalogLibrary> =
    text?.let { runCatching { parseCatalog(it) }.getOrNull() } ?: emptyMap()

  /** A catalog key as an accessor name: lowercased, with `-` and `_` folded to `.`. */
  fun normalizeAlias(alias: String): String = alias.lowercase().replace('-', '.').replace('_', '.')

  /** Prefixes every normalized key with `libs.`; values pass through unchanged. */
  fun Map<String, CatalogLibrary>.toLibsAccessors(): Map<String, CatalogLibrary> =
    entries.associate { (key, library) -> "libs.${normalizeAlias(key)}" to library }

  private fun JsonNode?.refVersion(): String? = when {
    this == null -> null
    isString -> asString()
    isObject -> versionFromObject()
    else -> null
  }

  /**
   * The first string field wins: require, then strictly, then prefer.
   */
  private fun JsonNode.versionFromObject(): String? =
    textField("require") ?: textField("strictly") ?: textField("prefer")

  /**
   * A field that is present but not a string counts as absent.
   */
  private fun JsonNode.textField(field: String): String? = get(field)?.takeIf { it.isString }?.asString()
}
