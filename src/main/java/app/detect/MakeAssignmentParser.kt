package app.detect

/**
 * Reads the variable assignments of a Makefile or Makefile.am over the make grammar, as
 * [MakeFlagParser] does: `NAME = …`, `NAME += …`, `NAME := …`, `NAME ?= …` and `NAME != …`.
 */
object MakeAssignmentParser {
    /** One assignment: the variable [name], its [operator], the whitespace-split [words] of its value, its 1-based [line]. */
    data class Assignment(val name: String, val operator: String, val words: List<String>, val line: Int)

    /** Automake's `if COND` / `else` / `endif` lines, which are not make. */
    private val automakeConditional = Regex("(?m)^(if|else|endif)([ \\t].*)?$")

    /** Every assignment in [text], in file order. Throws when the make grammar cannot be loaded. */
    fun parse(text: String): List<Assignment> {
        // Automake's conditional lines are blanked; the newlines stay, so every line keeps its number.
        val tree = SyntaxParser.parse("make", text.replace(automakeConditional, ""))
        return tree.root().nodes()
            .filter { it.kind == "variable_assignment" || it.kind == "shell_assignment" }
            .mapNotNull { node ->
                val name = node.child("name")?.let { tree.textOf(it) } ?: return@mapNotNull null
                // A backslash-newline continues the value on the next line.
                val words = node.child("value")?.let { tree.textOf(it).replace("\\\n", " ").split(Regex("\\s+")) }
                    .orEmpty().filter { it.isNotEmpty() }
                Assignment(name, node.child("operator")?.let { tree.textOf(it) } ?: "=", words, node.line)
            }
            .toList()
    }
}
