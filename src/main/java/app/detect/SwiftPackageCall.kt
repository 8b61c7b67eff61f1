/*
 * Wraps one call_expression node of a parsed Swift syntax tree and reads its callee name and its
 * labeled or unlabeled arguments as strings, member names, nested calls or target dependencies.
 * The companion parses Swift source into a tree, then either yields every call expression lazily
 * or walks the tree with an explicit stack, collecting the calls that satisfy a predicate. The
 * argument list is built once at construction, and each labeled reader goes through findArgument
 * on it. Values are accepted only in literal form; interpolated strings, non-array values and
 * unexpected node types produce null or empty results rather than errors.
 */
package app.detect

import com.altatix.projectmodel.swift.SwiftTargetDependency

class SwiftPackageCall(
    private val document: SyntaxTree,
    val node: SyntaxNode,
) {
    /**
     * Null when the first child is neither a bare identifier nor a member form that getMemberName
     * recognises; for `.target(...)` it is "target".
     */
    val callName: String? = getCalleeName(node.children().firstOrNull())
    /**
     * True only for callees written with a leading dot, such as `.product(...)`;
     * getTargetDependencies relies on it to skip qualified calls like `Target.product(...)`.
     */
    val isImplicitMember: Boolean = node.children().firstOrNull()
        .takeIf { it?.type() == "prefix_expression" }
        ?.let { document.text(it).startsWith(".") } ?: false
    /**
     * A missing call_suffix or value_arguments gives an empty list, so every argument lookup then
     * returns null or empty.
     */
    private val arguments: List<SyntaxNode> = node
        .findChild("call_suffix")
        ?.findChild("value_arguments")
        ?.children()
        .orEmpty()
        .filter { it.type() == "value_argument" }
    val lineNumber: Int
        get() = node.startLine()

    private fun getCalleeName(node: SyntaxNode?): String? = when {
        node?.type() == "simple_identifier" -> document.text(node)
        node != null -> getMemberName(node)
        else -> null
    }

    /**
     * Returns the value node of the first argument whose label text equals argName; later
     * arguments with the same label are ignored.
     */
    fun findArgument(argName: String): SyntaxNode? = arguments
        .firstOrNull { argument ->
            argument.fieldChild("name")?.let { document.text(it) } == argName
        }
        ?.fieldChild("value")

    fun hasArgument(argName: String): Boolean = findArgument(argName) != null

    fun getStringArgument(argName: String): String? = findArgument(argName)?.let(::joinStringLiteral)

    fun getIdentifierArgument(argName: String): String? = findArgument(argName)?.let(::getMemberName)

    /**
     * Takes the first argument without a label and yields null unless its value is a plain string
     * literal.
     */
    fun getUnlabeledArgument(): String? = arguments
        .firstOrNull { it.fieldChild("name") == null }
        ?.fieldChild("value")
        ?.let(::joinStringLiteral)

    fun getStringListArgument(argName: String): List<String> {
        val array = findArgument(argName)?.takeIf { it.type() == "array_literal" } ?: return emptyList()
        return array.fieldChildren("element").mapNotNull(::joinStringLiteral)
    }

    /**
     * Reads member names from the value's direct children, so `[.iOS, .macOS]` gives {iOS, macOS};
     * brackets, commas and other nodes map to null and drop out.
     */
    fun getStringSetArgument(argName: String): Set<String> = findArgument(argName)
        ?.childSequence()
        ?.mapNotNull(::getMemberName)
        ?.toSet()
        .orEmpty()

    /**
     * Array elements that are not calls are skipped; the nested calls share this call's tree.
     */
    fun getCallListArgument(argName: String): List<SwiftPackageCall> {
        val array = findArgument(argName)?.takeIf { it.type() == "array_literal" } ?: return emptyList()
        return array.fieldChildren("element")
            .filter { it.type() == "call_expression" }
            .map { SwiftPackageCall(document, it) }
    }

    fun getCallArgument(argName: String): SwiftPackageCall? = findArgument(argName)
        ?.takeIf { it.type() == "call_expression" }
        ?.let { SwiftPackageCall(document, it) }

    /**
     * Element `"Core"` gives (Core, null); `.product(name: "X", package: "Y")` gives (X, Y);
     * `.target(name: "Z")` gives (Z, null); elements that fail any check are dropped.
     */
    fun getTargetDependencies(): List<SwiftTargetDependency> {
        val array = findArgument("dependencies")?.takeIf { it.type() == "array_literal" } ?: return emptyList()
        return array.fieldChildren("element").mapNotNull { element ->
            when (element.type()) {
                "line_string_literal" -> {
                    val name = joinStringLiteral(element) ?: return@mapNotNull null
                    SwiftTargetDependency(name, null, element.startLine())
                }
                "call_expression" -> {
                    val dependency = SwiftPackageCall(document, element)
                        .takeIf {
                            it.isImplicitMember &&
                                it.callName in dependencyCallNames
                        }
                        ?: return@mapNotNull null
                    val name = dependency.getStringArgument("name") ?: return@mapNotNull null
                    SwiftTargetDependency(
                        name,
                        if (dependency.callName == "product") {
                            dependency.getStringArgument("package")
                        } else {
                            null
                        },
                        element.startLine(),
                    )
                }
                else -> null
            }
        }
    }

    /**
     * Accepts only literals whose named children are all line_str_text, so any interpolation makes
     * the whole literal null; the text segments are concatenated in source order.
     */
    private fun joinStringLiteral(node: SyntaxNode): String? {
        if (node.type() != "line_string_literal") return null
        val textParts = node.children().filter { it.isNamed() }
        if (textParts.any { it.type() != "line_str_text" }) return null
        return textParts.joinToString(separator = "", transform = ::nodeText)
    }

    /**
     * `.foo` yields foo from the prefix target; `A.b` yields b from the navigation suffix's own
     * suffix field; anything else, including non-identifier targets, gives null.
     */
    private fun getMemberName(node: SyntaxNode): String? = when {
        node.type() == "prefix_expression" && document.text(node).startsWith(".") -> {
            node.fieldChild("target")?.takeIf { it.type() == "simple_identifier" }?.let { document.text(it) }
        }
        node.type() == "navigation_expression" -> {
            node.fieldChild("suffix")
                ?.fieldChild("suffix")
                ?.takeIf { it.type() == "simple_identifier" }
                ?.let { document.text(it) }
        }
        else -> null
    }

    private fun nodeText(node: SyntaxNode): CharSequence = document.text(node)

    companion object {
        private val dependencyCallNames = setOf("target", "product", "byName")

        fun parseSource(source: String): SyntaxTree = SyntaxParser.parse("swift", source)

        fun findCalls(tree: SyntaxTree): Sequence<SwiftPackageCall> = tree
            .root()
            .descendants()
            .filter(::isCallExpression)
            .map { SwiftPackageCall(tree, it) }

        fun findCallsWhere(
            tree: SyntaxTree,
            predicate: (SwiftPackageCall) -> Boolean,
        ): List<SwiftPackageCall> {
            // Depth-first walk with an explicit stack: a matching call is recorded and its subtree
            // is not entered, so calls nested inside a match are not reported, unlike findCalls,
            // which yields every descendant call.
            val results = mutableListOf<SwiftPackageCall>()
            val stack = ArrayDeque<SyntaxNode>()
            stack.addLast(tree.root())
            while (stack.isNotEmpty()) {
                val node = stack.removeLast()
                if (node.type() == "call_expression") {
                    val call = SwiftPackageCall(tree, node)
                    if (predicate(call)) {
                        results += call
                        continue
                    }
                }
                // Push children in reverse so they are visited in source order.
                node.children().asReversed().forEach(stack::addLast)
            }
            return results
        }

        private fun isCallExpression(node: SyntaxNode): Boolean = node.type() == "call_expression"
    }
}
