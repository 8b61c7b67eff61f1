package app.detect

import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice
import com.altatix.projectmodel.version.Version

/**
 * Reads a Swift `Package.swift` manifest from its syntax tree: the leading
 * `// swift-tools-version:` directive, the Swift language versions passed to the
 * `Package(...)` initializer, and where a new argument can be spliced in.
 */
internal class PackageManifest(source: String) {

    /**
     * A parse failure leaves the tree null; every reader then returns null, an empty list or no
     * bytes instead of throwing.
     */
    private val tree: SyntaxTree? = runCatching { SyntaxParser.parse("swift", source) }.getOrNull()

    fun sourceBytes(): ByteArray = tree?.toBytes() ?: ByteArray(0)

    /** The leading `// swift-tools-version:X.Y[.Z]` directive's version token. */
    fun toolsVersionSite(): LevelSite? {
        val tree = tree ?: return null
        val first = tree.root().children().firstOrNull() ?: return null
        // The directive counts only as the file's very first node, starting at byte 0.
        if (!first.isNamed || first.startByte() != 0) return null
        val text = tree.textOf(first)
        if (!text.startsWith(PREFIX)) return null
        // Blanks between the prefix and the version are skipped.
        val whitespace = text.substring(PREFIX.length).takeWhile { it == ' ' || it == '\t' }
        val versionStart = PREFIX.length + whitespace.length
        val version = text.substring(versionStart).takeWhile { it in '0'..'9' || it == '.' }
        if (version.isEmpty()) return null
        // Sites are byte offsets, so the prefix is measured in UTF-8 bytes. The version holds only
        // digits and dots, so its char length equals its byte length. Example: `//
        // swift-tools-version: 5.9` gives 23 + 1 = 24, so the site spans bytes 24 to 27.
        val start = first.startByte() + text.substring(0, versionStart)
            .toByteArray(Charsets.UTF_8).size
        return LevelSite(start, start + version.length, version, first.line())
    }

    /** The top-level `Package(...)` initializer's arguments. */
    private fun packageArguments(): List<SyntaxNode> {
        val tree = tree ?: return emptyList()
        val call = tree.root().descendants().firstOrNull {
            it.kind() == "call_expression" &&
                it.firstChildOfKind("simple_identifier")?.let { name -> tree.textOf(name) } == "Package"
        } ?: return emptyList()
        val arguments = call.firstChildOfKind("call_suffix")
            ?.firstChildOfKind("value_arguments")
            ?: return emptyList()
        return arguments.children()
            .filter { it.kind() == "value_argument" }
    }

    /** The named argument's label, e.g. `swiftLanguageVersions` from `swiftLanguageVersions: [...]`. */
    private fun argumentName(node: SyntaxNode): String? {
        val tree = tree ?: return null
        return node.childByLabel("name")?.let { tree.textOf(it) }
    }

    /** The highest `swiftLanguageModes` / `swiftLanguageVersions` entry, spanning the whole array. */
    fun swiftVersionSite(): LevelSite? {
        val tree = tree ?: return null
        val argument = packageArguments().firstOrNull {
            val name = argumentName(it)
            name != null && name in SWIFT_VERSION_KEYS
        } ?: return null
        val array = argument.childByLabel("value") ?: return null
        if (array.kind() != "array_literal") return null
        // An array with no recognizable entry still yields a site, with an empty version.
        val highest = array.children().mapNotNull { entry -> versionLiteral(tree, entry) }
            .maxWithOrNull(compareBy<String> { Version.parse(it) ?: Version(emptyList()) }) ?: ""
        // The site covers the whole array literal, so replacing it rewrites every entry at once.
        return LevelSite(array.startByte(), array.endByte(), highest, array.line())
    }

    /** `.version("5.10")` (text of the string literal) or `.v5` / `.v5_10` → token. */
    private fun versionLiteral(tree: SyntaxTree, entry: SyntaxNode): String? {
        val text = tree.textOf(entry)
        if (text.startsWith(".version(")) {
            return entry.descendants().firstOrNull { it.kind() == "line_str_text" }?.let { tree.textOf(it) }
                ?.takeIf { token -> token.all { it in '0'..'9' || it == '.' } && Version.parse(token) != null }
        }
        if (text.startsWith(".v")) {
            val token = text.removePrefix(".v").replace('_', '.')
            return token.takeIf { t -> t.isNotEmpty() && t.all { it in '0'..'9' || it == '.' } && Version.parse(t) != null }
        }
        return null
    }

    /** A splice adding `key: [<format>]` after the last argument before any C/C++ language standard argument, or null. */
    fun addSplice(key: String, version: String): Splice? {
        val arguments = packageArguments()
        if (arguments.isEmpty()) return null
        // The new argument goes before any C/C++ standard argument. If one of those comes first,
        // there is no anchor and no splice.
        val anchor = arguments.takeWhile { argumentName(it) !in C_LANGUAGE_KEYS }
            .lastOrNull() ?: return null
        // Arguments spread over several lines get a newline and the anchor's indentation. A
        // one-line call gets ", ".
        val multiline = arguments.first().line() != arguments.last().line()
        val separator = if (multiline) ",\n" + TextLines.indentAt(sourceBytes(), anchor.startByte()) else ", "
        val payload = formatVersion(version)
        // The start and end are equal, so this is a pure insertion right after the anchor.
        return Splice(anchor.endByte(), anchor.endByte(), "$separator$key: [$payload]")
    }

    companion object {
        private const val PREFIX = "// swift-tools-version:"
        private val SWIFT_VERSION_KEYS = setOf("swiftLanguageModes", "swiftLanguageVersions")
        private val C_LANGUAGE_KEYS = setOf("cLanguageStandard", "cxxLanguageStandard")

        /** Renders a raw version token as a `swiftLanguageVersions` entry, e.g. `6` → `.v6`. */
        fun formatVersion(value: String): String = ".v" + value.replace('.', '_')
    }
}
