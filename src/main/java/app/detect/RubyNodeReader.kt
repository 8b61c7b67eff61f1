package app.detect

/** Helpers for reading structure out of a Ruby syntax tree. */
internal class RubyNodeReader(private val tree: SyntaxTree) {
    /** The name of the method called by [node], or `null` when [node] is no call. */
    fun methodName(node: SyntaxNode): String? = when (node.type()) {
        "call" -> node.field("method")?.let { tree.text(it) }
        "identifier" -> tree.text(node)
        else -> null
    }

    /** The written arguments of [node], without any enclosing parentheses. */
    fun argumentNodes(node: SyntaxNode): List<SyntaxNode> =
        node.field("arguments")?.children()?.filter { it.isNamed && !it.isMissing } ?: emptyList()

    /** The statements inside a method call's block, e.g. `namespace :db do ... end`. */
    fun blockStatements(node: SyntaxNode): List<SyntaxNode> {
        // A call without a `do ... end` or brace block has no statements, so it yields an empty
        // list.
        val block = node.field("block") ?: return emptyList()
        // Without a `body` field the statements sit in a `body_statement` or `block_body` child.
        val body = block.field("body") ?: block.firstField("body_statement", "block_body")
        // Only named, non-missing nodes count, which drops keyword and punctuation tokens and
        // nodes the parser invented to recover from errors.
        return body?.children()?.filter { it.isNamed && !it.isMissing } ?: emptyList()
    }

    /** The value of a string literal without interpolation (`"clean:#{n}"` is not static). */
    fun stringValue(node: SyntaxNode): String? {
        if (node.type() != "string") return null
        val children = node.children()
        // An interpolated string has no static value, so it yields `null` rather than partial
        // text.
        if (children.any { it.type() == "interpolation" }) return null
        return children.mapNotNull {
            when (it.type()) {
                "string_content" -> tree.text(it)
                "escape_sequence" -> tree.text(it).drop(1) // drop the backslash
                else -> null
            }
        }.joinToString("")
    }

    /** The name of a symbol literal (`:spec`), in its simple, hash-key and delimited forms. */
    fun symbolValue(node: SyntaxNode): String? = when (node.type()) {
        "simple_symbol" -> tree.text(node).removePrefix(":")
        "hash_key_symbol" -> tree.text(node)
        // An interpolated symbol (`:"a#{b}"`) has no static name.
        "delimited_symbol" -> if (node.children().any { it.type() == "interpolation" }) null else node.children()
            .filter { it.type() == "string_content" }
            .joinToString("") { tree.text(it) }
            .ifEmpty { null }
        else -> null
    }

    /** A statically-known string or symbol literal, or `null`. */
    fun literalValue(node: SyntaxNode): String? = stringValue(node) ?: symbolValue(node)

    fun textOf(node: SyntaxNode): String = tree.text(node)

    /** The string or symbol elements of an array literal, or just `node` when it is a plain
     *  string or symbol. */
    fun stringList(node: SyntaxNode): List<String> = when (node.type()) {
        "array" -> node.children().mapNotNull { literalValue(it) }
        else -> listOfNotNull(literalValue(node))
    }

    /**
     * Non-pair nodes and pairs whose key is not a literal are skipped. A repeated key keeps its
     * last value, because `toMap` overwrites.
     */
    fun pairsByKey(nodes: List<SyntaxNode>): Map<String, SyntaxNode> = nodes
        .filter { it.type() == "pair" }
        .mapNotNull { pair ->
            val key = pair.field("key") ?: return@mapNotNull null
            // The symbol form is tried first, so `spec: x` and `"spec" => x` both map to "spec".
            val name = symbolValue(key) ?: stringValue(key) ?: return@mapNotNull null
            val value = pair.field("value") ?: return@mapNotNull null
            name to value
        }.toMap()
}
