package app.detect

import com.altatix.projectmodel.python.PythonAssignment
import com.altatix.projectmodel.python.PythonFunction

/** Everything read from one Python module's source, gathered in one parse. */
class PythonModuleSummary private constructor(
    val importNames: Set<String>,
    val assignments: List<PythonAssignment>,
    val hasMainGuard: Boolean,
    val functions: List<PythonFunction>,
    val calledNames: Set<String>,
    private val qualifiedCalls: Set<String> = emptySet(),
    val assignedNames: Set<String> = emptySet(),
    val keywordNames: Set<String> = emptySet(),
) {
    companion object Parser {

        /**
         * Parse [source] into a summary with a single parse. Parsing is non-throwing on bad input:
         * at worst this returns an empty summary.
         */
        fun parse(source: String): PythonModuleSummary {
            // Any parser failure is swallowed here, so bad input yields the shared Empty summary:
            // empty sets and lists, and hasMainGuard false.
            val tree = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: return Empty
            val root = tree.root()

            // Tree-sitter collapses the whole `import a, b` list into one import_statement node.
            val names =
                root.descendants()
                    .flatMap { node ->
                        when (node.type()) {
                            "import_statement" ->
                                node.children("name").mapNotNull { child ->
                                    dottedName(if (child.type() == "aliased_import") child.child("name") else child)
                                }
                            "import_from_statement" -> listOfNotNull(dottedName(node.child("module_name")))
                            else -> emptyList()
                        }
                    }
                    .map { tree.textOf(it).substringBefore('.').trim() }
                    .filter { it.isNotEmpty() }
                    .toSet()

            // The map is built from every import in the tree, including imports nested inside
            // functions. When a name is bound twice, the later import wins.
            val aliases = moduleAliases(tree)
            // Both assignments and functions are read from this flattened list, so anything inside
            // a def body or the guard body is not collected here.
            val statements = flattenStatements(tree, root).toList()
            val assignments = statements.mapNotNull { assignmentOf(tree, it, aliases) }
            // Only top-level statements are checked, so a guard nested in another block does not
            // count.
            val hasMainGuard =
                root.children().any { node ->
                    node.type() == "if_statement" &&
                        node.child("condition")?.let { isMainGuard(tree, it) } == true
                }
            val functions = statements.mapNotNull { functionOf(tree, it, aliases) }
            // Unlike the statement list, this covers every call in the module, including those
            // inside function bodies and the guard body.
            val calls = root.descendants().filter { it.type() == "call" }.toList()
            return PythonModuleSummary(
                importNames = names,
                assignments = assignments,
                hasMainGuard = hasMainGuard,
                functions = functions,
                calledNames = calls.mapNotNull { calledName(tree, it) }.toSet(),
                qualifiedCalls = calls.mapNotNull { qualifiedName(tree, it, aliases) }.toSet(),
                // The assigned name on the left of an `assignment` or `augmented_assignment`.
                assignedNames =
                    root.descendants()
                        .filter { it.type() == "assignment" || it.type() == "augmented_assignment" }
                        .mapNotNull { node ->
                            val left = node.child("left")
                            // A tuple target yields nothing. For `self.x = ...` only `x` is
                            // recorded.
                            when (left?.type()) {
                                "identifier" -> tree.textOf(left)
                                "attribute" -> left.child("attribute")?.let(tree::textOf)
                                else -> null
                            }
                        }
                        .toSet(),
                // The keyword argument name from a `keyword_argument` node.
                keywordNames =
                    root.descendants()
                        .filter { it.type() == "keyword_argument" }
                        .mapNotNull { node -> node.child("name")?.let(tree::textOf) }
                        .toSet(),
            )
        }

        // --- module alias map -------------------------------------------------------

        /**
         * The names an import statement binds in this module, mapped to what each refers to:
         * `import social_networks as sn` -> `sn: social_networks`,
         * `from igraph import Graph` -> `Graph: igraph.Graph`,
         * `from igraph import Graph as G` -> `G: igraph.Graph`. A plain `import a.b` binds
         * `a`: `import numpy.linalg` -> `numpy: numpy`.
         */
        private fun moduleAliases(tree: SyntaxTree): Map<String, String> {
            val aliases = HashMap<String, String>()
            for (statement in tree.root().descendants()) {
                when (statement.type()) {
                    "import_statement" ->
                        statement.children("name").forEach { child ->
                            if (child.type() == "aliased_import") {
                                val module = child.child("name")?.let(tree::textOf) ?: return@forEach
                                child.child("alias")?.let { aliases[tree.textOf(it)] = module }
                            } else if (child.type() == "dotted_name") {
                                // Only the first segment is bound, and it maps to itself, so later
                                // resolution leaves `numpy.linalg.norm` unchanged.
                                val top = tree.textOf(child).substringBefore('.')
                                aliases[top] = top
                            }
                        }
                    "import_from_statement" -> {
                        val module = dottedName(statement.child("module_name"))?.let(tree::textOf)
                            ?: continue
                        statement.children("name").forEach { child ->
                            val imported =
                                (if (child.type() == "aliased_import") child.child("name") else child)
                                    ?.let(tree::textOf) ?: return@forEach
                            val bound =
                                if (child.type() == "aliased_import") {
                                    child.child("alias")?.let(tree::textOf) ?: return@forEach
                                } else {
                                    imported
                                }
                            // Example: `from igraph import Graph as G` stores G -> igraph.Graph.
                            aliases[bound] = "$module.$imported"
                        }
                    }
                }
            }
            return aliases
        }

        /**
         * The import-alias-resolved dotted name of [call] — `social_networks.Vitess` when the call
         * is written `sn.Vitess(g)` on `import social_networks as sn`; a head that is not an
         * import stays as written. Null when the callee is not a name or attribute chain — a call
         * result, a subscript.
         */
        private fun qualifiedName(
            tree: SyntaxTree,
            call: SyntaxNode,
            aliases: Map<String, String>,
        ): String? {
            val function = call.child("function") ?: return null
            if (function.type() != "identifier" && function.type() != "attribute") return null
            // A chain through another call or subscript has no stable name.
            if (function.descendants().any { it.type() == "call" || it.type() == "subscript" }) {
                return null
            }
            val text = tree.textOf(function)
            // Example: `sn.Vitess` with sn mapped to social_networks gives head `sn` and tail
            // `Vitess`, so the result is `social_networks.Vitess`. `self.run` has no alias and
            // stays `self.run`.
            val head = text.substringBefore('.')
            // With no dot, the default makes tail empty and the resolved head is returned alone,
            // e.g. `G` becomes `igraph.Graph`.
            val tail = text.substringAfter('.', "")
            val resolved = aliases[head] ?: head
            return if (tail.isEmpty()) resolved else "$resolved.$tail"
        }

        /** The unqualified name of the callee of [call]: the identifier, or the attribute on the right. */
        private fun calledName(
            tree: SyntaxTree,
            call: SyntaxNode,
        ): String? {
            // This does not reject chains, so `a().b()` gives `b` even though qualifiedName
            // returns null for the same call.
            val function = call.child("function") ?: return null
            return when (function.type()) {
                "identifier" -> tree.textOf(function)
                "attribute" -> function.child("attribute")?.let(tree::textOf)
                else -> null
            }
        }

        /**
         * A function definition among the module's statements as its name, the calls made anywhere
         * in its body and its start line. `decorated_definition` unwraps to the definition it wraps.
         */
        private fun functionOf(
            tree: SyntaxTree,
            statement: SyntaxNode,
            aliases: Map<String, String>,
        ): PythonFunction? {
            val definition =
                if (statement.type() == "decorated_definition") {
                    statement.child("definition") ?: return null
                } else {
                    statement
                }
            // A decorated class unwraps to a class_definition and is rejected here.
            if (definition.type() != "function_definition") return null
            val name = definition.child("name")?.let { tree.textOf(it) } ?: return null
            val body = definition.child("body") ?: return null
            // Calls inside nested defs or lambdas within the body are also credited to this
            // function.
            val calls = body.descendants().filter { it.type() == "call" }.toList()
            return PythonFunction(
                name = name,
                calls = calls.mapNotNull { calledName(tree, it) }.toSet(),
                line = definition.startLine(),
                origins = calls.mapNotNull { qualifiedName(tree, it, aliases) }.toSet(),
            )
        }

        /**
         * A plain `name = function_we_can_name(...)` among the module's statements, where the
         * callee is an identifier or an attribute.
         */
        private fun assignmentOf(
            tree: SyntaxTree,
            statement: SyntaxNode,
            aliases: Map<String, String>,
        ): PythonAssignment? {
            // Only plain `=` is matched, so `x += f()` is never an assignment here.
            val assignment =
                when (statement.type()) {
                    "expression_statement" -> statement.findChild("assignment")
                    "assignment" -> statement
                    else -> null
                } ?: return null
            val left = assignment.child("left") ?: return null
            val target =
                when (left.type()) {
                    "identifier" -> left
                    // `session, profiler = create(...)` declares two targets; the first identifier is taken.
                    "tuple_pattern", "pattern_list" ->
                        left.children().firstOrNull { it.type() == "identifier" }
                    else -> null
                } ?: return null
            // The right side must itself be a call node. `await f()`, `a = b = f()` and other
            // shapes return null.
            val call = assignment.child("right")?.takeIf { it.type() == "call" } ?: return null
            val function = call.child("function") ?: return null
            val callee =
                when (function.type()) {
                    "identifier" -> function
                    // Only the last attribute is read: `self._session.create(g)` reads as `create`.
                    "attribute" -> function.child("attribute")
                    else -> null
                } ?: return null
            return PythonAssignment(
                name = tree.textOf(target),
                callee = tree.textOf(callee),
                line = statement.startLine(),
                origin = qualifiedName(tree, call, aliases),
            )
        }

        // --- __main__ guard ---------------------------------------------------------

        /**
         * True for a module's `if __name__ == "__main__":`, as a bare comparison or in its
         * parenthesised form.
         */
        private fun isMainGuard(
            tree: SyntaxTree,
            condition: SyntaxNode,
        ): Boolean {
            val comparison =
                if (condition.type() == "parenthesized_expression") {
                    condition.namedChild() ?: return false
                } else {
                    condition
                }
            val operands = comparison.children().filterNot { it.isExtra }
            if (comparison.type() != "comparison_operator" || operands.size != 2) return false
            val start = operands[0].endByte()
            val operator =
                String(tree.sourceBytes(), start, operands[1].startByte() - start, Charsets.UTF_8)
                    .trim()
            if (operator != "==") return false
            // Operands are matched by type rather than position, so `"__main__" == __name__` is
            // accepted too.
            val left = operands.firstOrNull { it.type() == "identifier" } ?: return false
            val right = operands.firstOrNull { it.type() == "string" } ?: return false
            if (tree.textOf(left) != "__name__") return false
            // A string with interpolation is not a literal value.
            if (right.children().any { it.type() == "interpolation" }) return false
            // An empty string literal has no string_content, which gives null and so false.
            val content = right.findChild("string_content")?.let(tree::textOf)
            return content == "__main__"
        }

        // --- import collection ------------------------------------------------------

        /** [node] when it is a `dotted_name`, else null. */
        private fun dottedName(node: SyntaxNode?): SyntaxNode? = node?.takeIf { it.type() == "dotted_name" }

        // --- statement traversal ----------------------------------------------------

        /**
         * The module's statements, walking through compound statements and blocks; the body of a
         * `__main__` guard is left out.
         */
        private fun flattenStatements(
            tree: SyntaxTree,
            root: SyntaxNode,
        ): Sequence<SyntaxNode> =
            root.children().asSequence().flatMap { statement ->
                // The body of a `__main__` guard does not run on import.
                if (statement.type() == "if_statement" &&
                    statement.child("condition")?.let { isMainGuard(tree, it) } == true
                ) {
                    // The whole if_statement is dropped, including any elif and else clauses
                    // attached to the guard.
                    emptySequence()
                } else if (statement.type() in compoundTypes) {
                    // Recursion reaches any depth, but function and class definitions are not in
                    // compoundTypes, so each is returned as one statement and its body is never
                    // walked.
                    flattenStatements(tree, statement)
                } else {
                    sequenceOf(statement)
                }
            }

        // Node types that are walked through when flattening statements.
        private val compoundTypes =
            setOf(
                "if_statement",
                "elif_clause",
                "else_clause",
                "try_statement",
                "except_clause",
                "except_group_clause",
                "finally_clause",
                "with_statement",
                "for_statement",
                "while_statement",
                "block",
            )

        /**
         * The three trailing sets fall back to their empty defaults.
         */
        private val Empty: PythonModuleSummary = PythonModuleSummary(emptySet(), emptyList(), false, emptyList(), emptySet())
    }
}
