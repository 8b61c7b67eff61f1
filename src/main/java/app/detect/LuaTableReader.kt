/*
 * Reads values from a Lua table constructor in a syntax tree. fieldsOf collects a table's field
 * nodes and fieldName resolves their keys. The public methods then look up one keyed value, list
 * unkeyed string entries with their lines, or build a key-to-string map. A null or non-table node
 * yields empty results.
 */
package app.detect

class LuaTableReader(private val document: SyntaxTree) {

    fun stringValue(node: SyntaxNode?): String? {
        if (node?.type() != "string") return null
        // A string node with no content field gives an empty string, which is kept distinct from
        // the null returned for non-strings.
        val content = node.field("content") ?: return ""
        return document.text(content) ?: ""
    }

    fun field(node: SyntaxNode?, name: String): SyntaxNode? =
        fieldsOf(node).firstOrNull { field -> fieldName(field) == name }?.field("value")

    fun positionalEntries(node: SyntaxNode?): List<Pair<String, Int>> =
        fieldsOf(node).filter { field -> field.field("name") == null }.mapNotNull { f ->
            val value = f.field("value") ?: return@mapNotNull null
            val s = stringValue(value) ?: return@mapNotNull null
            s to value.line()
        }

    /**
     * Fields with no usable key or a non-string value are dropped, and for a duplicate key the
     * last field wins.
     */
    fun toMap(node: SyntaxNode?): Map<String, String> =
        fieldsOf(node).mapNotNull { field ->
            val key = fieldName(field) ?: return@mapNotNull null
            val value = stringValue(field.field("value")) ?: return@mapNotNull null
            key to value
        }.toMap()

    private fun fieldsOf(node: SyntaxNode?): List<SyntaxNode> {
        if (node?.type() != "table_constructor") return emptyList()
        return node.children()?.filter { child -> child.type() == "field" } ?: emptyList()
    }

    private fun fieldName(node: SyntaxNode): String? {
        val name = node.field("name") ?: return null
        // An identifier key such as name = ... uses its raw text, while any other key node is read
        // as a string literal.
        return if (name.type() == "identifier") document.text(name)
        else stringValue(name)
    }
}
