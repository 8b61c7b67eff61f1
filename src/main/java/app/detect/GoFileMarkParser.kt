package app.detect

import com.altatix.projectmodel.go.GoEmbedMark
import com.altatix.projectmodel.go.GoFileMarks
import com.altatix.projectmodel.go.GoGenerateDirective
import com.altatix.projectmodel.go.GoGenerateMark
import com.altatix.projectmodel.go.GoInterfaceSite
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Syntax-tree-based parsing of Go-specific file-level marks: the `Code generated … DO NOT EDIT.`
 * banner, the `//go:generate` directives, the `//go:embed` directives, and the top-level
 * interface, struct and method declarations.
 */
object GoFileMarkParser {
    private val GENERATED_HEADER_PATTERN =
        Regex("^//\\s*Code generated\\s+(?:by\\s+)?(.+?)\\s+DO NOT EDIT\\.?\\s*$")
    private val SOURCE_COMMENT_PATTERN =
        Regex("^//\\s*[Ss]ource:\\s*(.+?)\\s*$")
    private val EMBED_ARG_PATTERN =
        Regex("\"([^\"]+)\"|`([^`]+)`|(\\S+)")

    /** Extracts [GoFileMarks] from a Go source file. */
    fun parseFileMarks(
        fileName: String,
        content: String,
    ): GoFileMarks {
        val tree = runCatching { SyntaxParser.parse("go", content) }.getOrNull()
            ?: return GoFileMarks(null, emptyList(), emptyList())

        val (generator, sourceFile) = readHeaderComments(tree)
        val generateMarks = findGenerateMarks(fileName, tree)
        val embedMarks = findEmbedMarks(tree)
        val bytes = content.toByteArray(Charsets.UTF_8)
        val interfaces = findInterfaceSites(tree, bytes)
        return GoFileMarks(generator, generateMarks, interfaces, sourceFile, embedMarks)
    }

    /** Reads the `Code generated … DO NOT EDIT.` generator banner and the `// Source:` file. */
    private fun readHeaderComments(tree: SyntaxTree): Pair<String?, String?> {
        val rootChildren = tree.root().children()
        val pkgLine = rootChildren.firstOrNull { it.type() == "package_clause" }?.line()
            ?: Int.MAX_VALUE

        var generator: String? = null
        var sourceFile: String? = null
        // Scan only the file-header comments that precede the package clause.
        for (child in rootChildren.takeWhile { it.line() < pkgLine }) {
            if (child.type() != "comment") continue
            val trimmed = tree.text(child).trim()
            if (generator == null) {
                GENERATED_HEADER_PATTERN.matchEntire(trimmed)?.let {
                    generator = it.groupValues[1].trim().trimEnd('.', ';')
                }
            }
            if (sourceFile == null) {
                SOURCE_COMMENT_PATTERN.matchEntire(trimmed)?.let {
                    val value = it.groupValues[1].trim()
                    if (value.isNotEmpty() && !value.contains(' ')) sourceFile = value
                }
            }
        }
        return generator to sourceFile
    }

    /** Collects every `//go:embed` directive in [tree] as a [GoEmbedMark]. */
    private fun findEmbedMarks(tree: SyntaxTree): List<GoEmbedMark> {
        val marks = mutableListOf<GoEmbedMark>()
        for (node in tree.root().descendants()) {
            if (node.type() != "comment") continue
            val text = tree.text(node).trim()
            if (!text.startsWith("//go:embed ")) continue
            val args = text.removePrefix("//go:embed ").trim()
            val patterns = EMBED_ARG_PATTERN.findAll(args)
                .map { match -> match.firstNonEmptyGroup() }
                .filter { it.isNotEmpty() }
                .toList()
            if (patterns.isNotEmpty()) {
                marks += GoEmbedMark(line = node.line(), patterns = patterns)
            }
        }
        return marks
    }

    /** Collects every `//go:generate` directive in [tree] as a [GoGenerateMark]. */
    private fun findGenerateMarks(fileName: String, tree: SyntaxTree): List<GoGenerateMark> {
        val marks = mutableListOf<GoGenerateMark>()
        for (node in tree.root().descendants()) {
            if (node.type() != "comment") continue
            val text = tree.text(node).trim()
            if (!text.startsWith("//go:generate ")) continue
            val args = text.removePrefix("//go:generate ").trim()
            val parsed = GoGenerateDirective.parseDirectives(fileName, text).firstOrNull() ?: continue
            marks += GoGenerateMark(
                line = node.line(),
                program = parsed.program,
                command = args,
                output = parsed.output,
            )
        }
        return marks
    }

    /** Collects interface, interface-method, struct and method sites declared at the top level of [tree]. */
    private fun findInterfaceSites(tree: SyntaxTree, bytes: ByteArray): List<GoInterfaceSite> {
        val out = mutableListOf<GoInterfaceSite>()
        for (decl in tree.root().children()) {
            when (decl.type()) {
                "type_declaration" -> {
                    for (spec in decl.children().filter { it.type() == "type_spec" }) {
                        val nameNode = spec.childByField("name") ?: continue
                        val type = spec.childByField("type") ?: continue
                        val name = tree.text(nameNode)
                        when (type.type()) {
                            "interface_type" -> {
                                out += GoInterfaceSite(
                                    name = name,
                                    kind = "interface",
                                    relation = "implemented_by",
                                    line = (nameNode.line() - 1).coerceAtLeast(0),
                                    column = byteOffsetToColumn(bytes, nameNode.startByte()),
                                )
                                // Interface method specs show up as `method_elem` children; emit
                                // one site per spec.
                                for (m in type.children().filter { it.type() == "method_elem" }) {
                                    val methodNameNode = m.childByField("name") ?: continue
                                    out += GoInterfaceSite(
                                        name = "$name.${tree.text(methodNameNode)}",
                                        kind = "interface_method",
                                        relation = "implemented_by",
                                        line = (methodNameNode.line() - 1).coerceAtLeast(0),
                                        column = byteOffsetToColumn(bytes, methodNameNode.startByte()),
                                        receiverType = name,
                                    )
                                }
                            }
                            "struct_type" -> {
                                out += GoInterfaceSite(
                                    name = name,
                                    kind = "struct",
                                    relation = "implements",
                                    line = (nameNode.line() - 1).coerceAtLeast(0),
                                    column = byteOffsetToColumn(bytes, nameNode.startByte()),
                                )
                            }
                        }
                    }
                }
                "method_declaration" -> {
                    val nameNode = decl.childByField("name") ?: continue
                    val receiver = receiverTypeName(decl, tree)
                    out += GoInterfaceSite(
                        name = if (receiver != null) "$receiver.${tree.text(nameNode)}" else tree.text(nameNode),
                        kind = "method",
                        relation = "implements",
                        line = (nameNode.line() - 1).coerceAtLeast(0),
                        column = byteOffsetToColumn(bytes, nameNode.startByte()),
                        receiverType = receiver,
                    )
                }
            }
        }
        return out
    }

    /** Converts a byte offset in [bytes] to a character column on its line. */
    private fun byteOffsetToColumn(bytes: ByteArray, offset: Int): Int {
        val safe = offset.coerceIn(0, bytes.size)
        var lineStart = safe
        while (lineStart > 0 && bytes[lineStart - 1] != '\n'.code.toByte()) {
            lineStart--
        }
        return String(bytes, lineStart, safe - lineStart, Charsets.UTF_8).length
    }

    /** The first `type_identifier` in the receiver of [method], or null when there is none. */
    private fun receiverTypeName(method: SyntaxNode, tree: SyntaxTree): String? {
        val receiver = method.childByField("receiver") ?: return null
        val typeIdentifier = receiver
            .descendants()
            .firstOrNull { it.type() == "type_identifier" } ?: return null
        return tree.text(typeIdentifier)
    }

    private fun MatchResult.firstNonEmptyGroup(): String {
        val quoted = groupValues[1].ifEmpty { groupValues[2] }
        return quoted.ifEmpty { groupValues[3] }
    }
}
