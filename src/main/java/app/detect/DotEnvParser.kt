package app.detect

import java.nio.file.Files
import java.nio.file.Path

/** Parses .env files into a key-value map using the dotenv grammar. */
object DotEnvParser {
    /** Reads the .env file at [path] and returns its raw key-value map, or empty if missing or unreadable. */
    fun loadEnvFile(path: Path): Map<String, String> =
        if (Files.isRegularFile(path)) {
            // Read or parse failures give an empty map, the same as a missing file.
            runCatching { parseDotEnv(Files.readString(path)) }.getOrDefault(emptyMap())
        } else {
            emptyMap()
        }

    /** Parse .env text into a map of key-value pairs. */
    fun parseDotEnv(text: String): Map<String, String> {
        val tree = runCatching { SyntaxParser.parse("dotenv", text) }.getOrNull() ?: return emptyMap()
        val out = mutableMapOf<String, String>()
        tree.rootNode().children().forEach { node ->
            if (node.type() != "assignment") return@forEach
            val key = node.childOfType("identifier") ?: return@forEach
            // Keeps named non-extra children after the identifier, so the key and comment nodes
            // are excluded.
            val valueNodes = node.children().filter {
                it.isNamed() && !it.isExtra() && it.startByte() >= key.endByte()
            }
            val value = when {
                // An assignment with nothing after the key maps to "".
                valueNodes.isEmpty() -> ""
                // A single quoted string uses the inner string_content as the value.
                valueNodes.size == 1 && valueNodes[0].type() == "string" ->
                    valueNodes[0].childOfType("string_content")?.let { tree.text(it) } ?: ""
                else -> String(
                    tree.sourceBytes(),
                    valueNodes.first().startByte(),
                    valueNodes.last().endByte() - valueNodes.first().startByte(),
                    Charsets.UTF_8,
                ).trim()
            }
            // When a key repeats, the later assignment wins.
            out[tree.text(key)] = value
        }
        return out
    }
}
