package app.detect

/**
 * Reads the rule calls of a Starlark build file (BUCK, BUILD): the top-level calls such as
 * `cxx_library(name = "lib", …)` or `native.cxx_test(name = "t")` whose `name` keyword is a
 * string literal. Calls inside functions, conditions or comprehensions are not read.
 */
object RuleExtractor {
    /** One rule call: the target [name], the called function as [kind] (dotted where it is) and its 1-based [line]. */
    data class Rule(val name: String, val kind: String, val line: Int?)

    /** The rule calls of [tree], in file order. */
    fun extract(tree: SyntaxTree): List<Rule> =
        tree.rootNode().children()
            .filter { it.type() == "expression_statement" }
            .mapNotNull { statement ->
                val call = statement.children().singleOrNull()?.takeIf { it.type() == "call" } ?: return@mapNotNull null
                val kind = call.childByField("function")?.let { tree.text(it) } ?: return@mapNotNull null
                val name = call.childByField("arguments")?.children()
                    ?.firstOrNull { it.type() == "keyword_argument" && it.childByField("name")?.let(tree::text) == "name" }
                    ?.childByField("value")?.takeIf { it.type() == "string" }
                    ?.let { value -> value.findChild("string_content")?.let(tree::text) ?: "" }
                    ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                Rule(name, kind, call.line())
            }
}
