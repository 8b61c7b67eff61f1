/*
 * Wraps a parsed XML syntax tree and exposes its first top-level element as root. Helpers name
 * elements, list or search child elements by name or by path, and locate element text. If parsing
 * fails, document stays null and the helpers fall back to empty or null results.
 */
package app.detect

import com.altatix.projectmodel.level.LevelSite
import kotlin.text.Charsets.UTF_8

class XmlParser(text: String) {

    /**
     * A parse exception is caught here, leaving document and root null.
     */
    private val document = runCatching { SyntaxParser.parse("xml", text) }.getOrNull()
    val root: SyntaxNode? = document?.root()?.children()
        ?.firstOrNull { node -> node.type() == "element" }

    fun getBytes(): ByteArray =
        document?.bytes() ?: ByteArray(0)

    fun elementName(node: SyntaxNode): String {
        val document = document ?: return ""
        // Covers both ordinary and self-closing tags.
        val tag = node.child("STag") ?: node.child("EmptyElemTag") ?: return ""
        val nameNode = tag.child("Name") ?: return ""
        return document.text(nameNode) ?: ""
    }

    fun childElements(node: SyntaxNode): List<SyntaxNode> =
        node.child("content")?.children()?.filter { child -> child.type() == "element" }
            ?: emptyList()

    fun toSite(node: SyntaxNode): LevelSite? {
        val document = document ?: return null
        val content = node.child("content") ?: return null
        val children = content.children()
        // Elements holding child elements or several content pieces are rejected, so only plain
        // single-text elements qualify.
        if (children.size != 1) return null
        val text = children.single()
        if (text.type() != "CharData") return null
        val raw = document.text(text)
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        // Byte offsets of the trimmed text, skipping its leading whitespace
        val value = trimmed.toByteArray(UTF_8)
        // For raw text "\n  1.2\n" at startByte 100, the leading prefix is 3 bytes. That makes
        // start 103, and end 106 after the 3-byte value.
        val start = text.startByte() + raw.substring(0, raw.indexOf(trimmed)).toByteArray(UTF_8).size
        val end = start + value.size
        return LevelSite(start, end, trimmed, text.line())
    }

    fun findChild(node: SyntaxNode, name: String): SyntaxNode? =
        childElements(node).firstOrNull { child -> elementName(child) == name }

    /**
     * Each name descends one level across all current matches, so repeated elements fan out. With
     * no names, the node itself is returned.
     */
    fun findPath(node: SyntaxNode, vararg names: String): List<SyntaxNode> {
        var current = listOf(node)
        for (name in names) {
            current = current
                .flatMap { parent -> childElements(parent) }
                .filter { child -> elementName(child) == name }
        }
        return current
    }

    // Start of the closing tag, or the node's end when there is none
    fun contentEnd(node: SyntaxNode): Int =
        node.child("ETag")?.startByte() ?: node.endByte()
}
