package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import tools.jackson.databind.JsonNode

/**
 * Reads `package.json`'s `packageManager` field (`"pnpm@9.15.0"`, Corepack's convention) and
 * names the manager it pins.
 */
class PackageManagerDetector : ProjectDetector<String> {

  private companion object {
    private val packageManagerNames = setOf("npm", "pnpm", "yarn", "bun")
  }

  override fun detect(path: String, fileView: FileView): List<Decided<String>> {
    val pkg = PathUtils.join(path, "package.json")
    val text = fileView.read(pkg) ?: return emptyList()
    // Malformed JSON, a missing field or a non-string value all yield no decision.
    val spec =
        runCatching { Json.mapper.readTree(text)?.get("packageManager") }
            .getOrNull()
            ?.takeIf { it.isString }
            ?.asString() ?: return emptyList()

    // "pnpm@9.15.0" -> "pnpm"; Corepack's field carries the checksum opt-in as a "+sha512..."
    // suffix that belongs to the version, not the name, so it is cut off here too.
    val manager = spec.substringBefore('@').trim()
    // A name outside the known set yields no decision rather than a guess.
    if (manager !in packageManagerNames) return emptyList()

    // Zero-based index of the first line mentioning the key, -1 when absent; the evidence turns it
    // one-based (third line gives 3) or null.
    val line = text.lineSequence().indexOfFirst { it.contains("\"packageManager\"") }
    return listOf(
        Decided(
            manager,
            Evidence(
                pkg, line.takeIf { it >= 0 }?.plus(1), "package.json names $spec"),
        ))
  }
}
