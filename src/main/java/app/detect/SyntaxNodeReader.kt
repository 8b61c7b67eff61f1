/*
 * Helpers for reading syntax nodes. stringValue returns a literal's text only for strings without
 * interpolation, and an empty literal gives an empty result rather than null. textBetween decodes
 * and trims the source bytes between two nodes.
 */
package app.detect

object SyntaxNodeReader {
    fun stringValue(source: SyntaxTree, node: SyntaxNode?): String? {
        node ?: return null
        if (node.type != "string") return null
        if (node.children.any { it.type == "interpolation" }) return null
        return node.firstChild("string_content")?.let(source::text) ?: ""
    }

    fun nonExtraChildren(node: SyntaxNode): List<SyntaxNode> =
        node.children.filter { !it.isExtra }

    fun textBetween(source: SyntaxTree, start: SyntaxNode, end: SyntaxNode): String =
        String(source.bytes, start.endByte, end.startByte - start.endByte, Charsets.UTF_8)
            .trim()
}
