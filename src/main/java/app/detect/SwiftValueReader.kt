/*
 * Resolves string values in a syntax tree: string nodes are unquoted, and identifier nodes are
 * looked up in a name-to-string map that the companion builds from the root's direct val
 * definitions whose value is a string literal. flattenInfix and getInfixOperator take apart
 * left-nested infix chains so callers can walk operands and operators in order.
 */
package app.detect

class SwiftValueReader(
    private val document: SyntaxTree,
    private val identifiers: Map<String, String>,
) {
    /**
     * Triple quotes are stripped before single quotes, so `"""x"""` and `"x"` both give x; an
     * identifier missing from the map gives null.
     */
    fun resolveString(node: SyntaxNode?): String? = when (node?.type()) {
        "string" -> document.text(node).removeSurrounding("\"\"\"").removeSurrounding("\"")
        "identifier" -> identifiers[document.text(node)]
        else -> null
    }

    fun getInfixOperator(node: SyntaxNode): String? {
        val infix = node.takeIf { it.type() == "infix_expression" }
        return infix?.fieldChild("operator")?.let { document.text(it) }
    }

    /**
     * For `a % b % c`, parsed as ((a % b) % c), the result is [a, %, b, %, c]; a right-nested
     * operand stays one node.
     */
    fun flattenInfix(node: SyntaxNode): List<SyntaxNode> {
        if (node.type() != "infix_expression") return listOf(node)
        val left = node.fieldChild("left") ?: return listOf(node)
        return flattenInfix(left) + listOfNotNull(node.fieldChild("operator"), node.fieldChild("right"))
    }

    fun getText(node: SyntaxNode): String = document.text(node)

    companion object {
        fun collectStringVariables(tree: SyntaxTree): Map<String, String> =
            tree.root().children()
                .filter { it.type() == "val_definition" }
                .mapNotNull { definition ->
                    val pattern = definition.fieldChild("pattern") ?: return@mapNotNull null
                    if (pattern.type() != "identifier") return@mapNotNull null
                    val name = tree.text(pattern) ?: return@mapNotNull null
                    val value = definition.fieldChild("value") ?: return@mapNotNull null
                    if (value.type() != "string") return@mapNotNull null
                    name to tree.text(value).removeSurrounding("\"\"\"").removeSurrounding("\"")
                }
                .toMap()
    }
}
