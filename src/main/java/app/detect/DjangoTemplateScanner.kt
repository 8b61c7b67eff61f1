package app.detect

import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

/** Template refs in a Django HTML template, via the `htmldjango` grammar; empty without it. */
object DjangoTemplateScanner {

    /** Tags whose first string argument is a ref, and what that ref points at. */
    private val tagTargets = mapOf(
        "extends" to TemplateTarget.TEMPLATE,
        "include" to TemplateTarget.TEMPLATE,
        "import" to TemplateTarget.TEMPLATE,
        "from" to TemplateTarget.TEMPLATE,
        "url" to TemplateTarget.URL_NAME,
        "static" to TemplateTarget.STATIC,
    )

    /** True when the `htmldjango` grammar is available. */
    fun isDjangoParserAvailable(): Boolean =
        LanguageRegistry.unavailable(listOf("htmldjango")).isEmpty()

    /** Refs in [text], located by [file]; empty without a `{%` token or the grammar. */
    fun scanTemplate(file: String, text: String): List<TemplateRef> {
        // The cheap text check avoids parsing files that hold no tags.
        if ("{%" !in text || !isDjangoParserAvailable()) return emptyList()
        // A parser failure yields no refs instead of an exception.
        val tree = runCatching { SyntaxParser.parse("htmldjango", text) }.getOrNull() ?: return emptyList()
        val refs = mutableListOf<TemplateRef>()
        // Tags nested inside paired statements such as `{% block %}` are scanned too.
        for (tag in tree.root.descendants()) {
            if (tag.type != "unpaired_statement" && tag.type != "paired_statement") continue
            val nameNode = tag.childByField("tag_name") ?: continue
            val name = tree.text(nameNode)
            val target = tagTargets[name] ?: continue
            // This takes the first error-free named child after the tag name. If it is not a
            // string, as in `{% include var %}`, the tag is skipped.
            val literal = tag.children().firstOrNull {
                it.isNamed && it.startByte >= nameNode.endByte && !it.hasError
            } ?: continue
            if (literal.type != "string") continue
            // The value without the surrounding quotes.
            val valueStart = (literal.startByte + 1).coerceAtMost(literal.endByte)
            val valueEnd = (literal.endByte - 1).coerceAtLeast(valueStart)
            val value = String(tree.source, valueStart, valueEnd - valueStart, Charsets.UTF_8)
            // An empty literal such as `""` names nothing.
            if (value.isEmpty()) continue
            // The block is the nearest `{% block %}` enclosing this tag.
            val (block, blockLine) = findBlockTag(tree, tag)
            refs += TemplateRef(target, value, name, file, valueStart, valueEnd, literal.lineNo, block, blockLine)
        }
        return refs
    }

    /** The nearest paired `{% block %}` statement enclosing [node]: its label and line (null, null if none). */
    private fun findBlockTag(tree: SyntaxTree, node: SyntaxNode): Pair<String?, Int?> {
        val block = node.ancestors().firstOrNull { d ->
            d.type == "paired_statement" &&
                d.childByField("tag_name")?.let { tree.text(it) } == "block"
        } ?: return null to null
        val name = block.children().firstOrNull { it.type == "variable" }?.let { tree.text(it) }
        // The label is "block <name>" when a variable child names the block, and otherwise just
        // "block".
        return if (name != null) "block $name" to block.lineNo else "block" to block.lineNo
    }
}
