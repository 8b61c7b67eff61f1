package app.detect

/**
 * Helpers over the [SyntaxTree] / [SyntaxNode] tree of Python sources: names of calls and
 * attribute chains, top-level definitions, and Django ORM lookups (`X.objects...`, app labels).
 */
object PythonSyntaxHelper {

    /** The exact source text of [node]. */
    fun getNodeSource(tree: SyntaxTree, node: SyntaxNode?): String = node?.let(tree::text) ?: ""

    /**
     * Unwraps an `expression_statement` wrapper: returns its children, or this node if it is
     * anything else.
     */
    fun unwrapStatement(node: SyntaxNode): List<SyntaxNode> =
        if (node.type == "expression_statement") node.children else listOf(node)

    /** The name invoked through [node]'s `function` field, e.g. `Column` or `ForeignKey`. */
    fun getFunctionName(tree: SyntaxTree, node: SyntaxNode): String? =
        node.childByFieldName("function")?.let { getCalleeName(tree, it) }

    /** The bare name of a callee: an identifier as-is, an attribute's trailing member. */
    fun getCalleeName(tree: SyntaxTree, node: SyntaxNode): String? = when (node.type) {
        "identifier" -> tree.text(node)
        "attribute" -> node.childByFieldName("attribute")?.let { tree.text(it) }
        else -> null
    }

    /** The leftmost name of an attribute chain: `models.Model` -> `models`; `x` -> `x`. */
    fun getRootName(tree: SyntaxTree, node: SyntaxNode): String {
        var current = node
        while (current.type == "attribute") {
            // If an attribute has no object, the walk stops there and that attribute's full text
            // is returned.
            current = current.childByFieldName("object") ?: break
        }
        return tree.text(current)
    }

    /**
     * The name and position of the last definition (`class` or `def`) enclosing [node].
     * Prefers the last class over a trailing function. Both null if none.
     */
    fun findLastDefinition(tree: SyntaxTree, node: SyntaxNode): Pair<String?, Int?> {
        val definitions = node.ancestors().filter { isDefinitionNode(it) }.toList()
        // A class wins even when a function follows it.
        val target = definitions.lastOrNull { it.type == "class_definition" } ?: definitions.lastOrNull()
            ?: return Pair(null, null)
        val name = target.childByFieldName("name")?.let { tree.text(it) }
        return Pair(name, target.position)
    }

    /**
     * Walks leftward (descending through `attribute` objects / `call` functions) from any node
     * inside a `X.objects.SOMETHING` chain, and returns the node `X` — the model reference — once
     * the chain's accessor is `objects`. Returns null when the chain is not a `.objects` access.
     */
    fun findObjectsReceiver(tree: SyntaxTree, node: SyntaxNode): SyntaxNode? {
        var current: SyntaxNode? = node
        while (current != null) {
            when (current.type) {
                "call" -> current = current.childByFieldName("function")
                "attribute" -> {
                    val obj = current.childByFieldName("object")
                    val accessor = current.childByFieldName("attribute")?.let { tree.text(it) }
                    if (accessor == "objects" &&
                        obj != null && (obj.type == "identifier" || obj.type == "attribute")
                    ) return obj
                    // A receiver that is neither identifier nor attribute, such as a call, is
                    // passed over. The walk then continues into it, looking for an earlier
                    // `objects`.
                    current = obj
                }
                else -> return null
            }
        }
        return null
    }

    /**
     * Resolves the app label of the model [modelName] used in the Python source at [path].
     *
     * If a top-level `from ... import` statement imports [modelName] (directly or via its alias)
     * from an absolute module, the label is the segment before `models` in that module path, or
     * its first segment when there is no such `models` part. Otherwise (no matching import, or a
     * relative import) the label is the last directory of [path] that is not `views`, or empty.
     */
    fun resolveAppLabel(tree: SyntaxTree, path: String, modelName: String): String {
        // `shop/views/orders.py` gives `shop`. A bare `orders.py` has no directory and gives an
        // empty label.
        val fallback = path.split('/').dropLast(1).lastOrNull { it != "views" }.orEmpty()
        val moduleName = tree.rootNode.children
            .filter { it.type == "import_from_statement" }
            .firstNotNullOfOrNull { statement ->
                val importsModel = statement.childrenByFieldName("name").any { imported ->
                    val nameNode = if (imported.type == "aliased_import") imported.childByFieldName("alias") else imported
                    // An aliased import matches only by its alias: `from a import B as C` matches
                    // `C`, not `B`.
                    nameNode?.let { tree.text(it) } == modelName
                }
                // Only top-level imports are scanned, and the first matching statement wins.
                statement.childByFieldName("module_name")
                    ?.takeIf { importsModel }
                    ?.let { moduleNode -> tree.text(moduleNode).filterNot { it.isWhitespace() } }
            } ?: return fallback
        // A relative module such as `.models` names no app, so the label comes from the path
        // instead. Whitespace was stripped first, so `. models` is caught too.
        if (moduleName.startsWith(".")) return fallback
        val parts = moduleName.split('.')
        val modelsIndex = parts.indexOf("models")
        // `shop.models.product` gives `shop`, and `billing.utils` gives `billing`. A leading
        // `models` has index 0 and so falls to the first segment, giving `models` itself.
        return if (modelsIndex > 0) parts[modelsIndex - 1] else parts.first()
    }

    private fun isDefinitionNode(node: SyntaxNode): Boolean =
        node.type == "class_definition" || node.type == "function_definition"
}
