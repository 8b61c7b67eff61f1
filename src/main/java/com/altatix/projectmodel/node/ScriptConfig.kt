package com.altatix.projectmodel.node

import com.altatix.sourceparser.Language
import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * Statically-read literals from the exported structural object of a JS/TS config file,
 * read from its syntax tree without executing it.
 *
 * Covers `export ... {...}`, wrapper expressions such as TS `satisfies`, `module.exports = {...}`,
 * the last object argument of a call such as `defineConfig({...})`, and a bounded chain of
 * identifier indirection. Returns null when no object literal can be reached.
 */
data class ScriptConfig(
    val strings: Map<String, String>,
    val objects: Map<String, ScriptConfig>,
    val keys: Set<String>,
) {
    companion object {
        private const val MAX_NAMES = 8

        /** Parse [source] in [lang] and read the exported object's literals, or null if unreadable. */
        fun fromSource(lang: String, source: String): ScriptConfig? {
            val language = Language.forName(lang) { "" }.takeIf {
                it == Language.TYPESCRIPT || it == Language.JAVASCRIPT || it == Language.TSX
            } ?: return null
            // Parser exceptions become null like any other unreadable input.
            val tree = runCatching { SyntaxParser.parse(language.id, source) }.getOrNull() ?: return null
            // Any syntax error rejects the whole file rather than reading a partial tree.
            if (tree.hasError) return null
            val root = tree.root
            val top = root.children

            // The first top-level export or `module.exports` assignment wins; later ones are
            // ignored.
            val target = top.firstNotNullOfOrNull { stmt ->
                when (stmt.type) {
                    "export_statement" -> exportedValue(stmt)
                    "expression_statement" -> moduleExportsValue(stmt, tree)
                    else -> null
                }
            } ?: return null

            // Only top-level declarations are indexed, and a repeated name keeps its last
            // declarator.
            val names = buildMap {
                top.forEach { stmt ->
                    if (stmt.type != "lexical_declaration" && stmt.type != "variable_declaration") return@forEach
                    stmt.children.filter { it.type == "variable_declarator" }.forEach { decl ->
                        val name = decl.child("name")
                        if (name?.type == "identifier") tree.text(name)?.let { put(it, decl) }
                    }
                }
            }

            val objectLiteral = findObjectNode(target, tree, names, MAX_NAMES) ?: return null
            return buildConfig(objectLiteral, tree)
        }

        // ---- structural extraction ----

        private val WRAPPERS = setOf(
            "parenthesized_expression", "as_expression", "satisfies_expression", "non_null_expression",
        )

        /** The value an export statement exposes. */
        private fun exportedValue(stmt: SyntaxNode): SyntaxNode? = stmt.child("value")

        /** `module.exports = {...}` at the top level. */
        private fun moduleExportsValue(stmt: SyntaxNode, tree: SyntaxTree): SyntaxNode? {
            val expression = stmt.firstChild?.takeIf { it.type == "assignment_expression" } ?: return null
            val left = expression.child("left")?.let(tree::text) ?: return null
            // Compared as exact source text, so `module["exports"]` does not match.
            if (left != "module.exports") return null
            return expression.child("right")
        }

        /** Resolve an expression to the object literal it ultimately denotes, if any. */
        private fun findObjectNode(
            start: SyntaxNode,
            tree: SyntaxTree,
            declarations: Map<String, SyntaxNode>,
            depth: Int,
        ): SyntaxNode? {
            return when (start.type) {
                "object" -> start
                in WRAPPERS -> findObjectNode(start.firstChild ?: return null, tree, declarations, depth)
                "call_expression" -> start.child("arguments")
                    ?.children
                    ?.lastOrNull { it.type == "object" }
                "identifier" -> if (depth == 0) null else {
                    val declarator = declarations[tree.text(start)] ?: return null
                    val value = declarator.child("value") ?: return null
                    findObjectNode(value, tree, declarations, depth - 1)
                }
                else -> null
            }
        }

        private fun buildConfig(objectLiteral: SyntaxNode, tree: SyntaxTree): ScriptConfig {
            val strings = mutableMapOf<String, String>()
            val objects = mutableMapOf<String, ScriptConfig>()
            val keys = mutableSetOf<String>()

            // Spread elements and methods are ignored.
            objectLiteral.children.forEach { child ->
                when (child.type) {
                    "pair" -> {
                        // Computed and numeric keys are dropped entirely.
                        val key = child.child("key")?.let { readKey(it, tree) } ?: return@forEach
                        // Every readable key is recorded even when its value is skipped, so `keys`
                        // covers the keys of `strings` and `objects`.
                        keys += key
                        val value = child.child("value") ?: return@forEach
                        when (value.type) {
                            "string", "template_string" ->
                                readString(value, tree)?.let { strings[key] = it }
                            "object" ->
                                objects[key] = buildConfig(value, tree)
                            else -> Unit
                        }
                    }
                    // shorthand property: `{ vitest }` exposes its name as a key.
                    "shorthand_property_identifier" -> keys += tree.text(child)
                    else -> Unit
                }
            }

            return ScriptConfig(strings, objects, keys)
        }

        private fun readKey(node: SyntaxNode, tree: SyntaxTree): String? = when (node.type) {
            "property_identifier" -> tree.text(node)
            "string" -> readString(node, tree)
            else -> null
        }

        /** Literal string value, or null if it has interpolation. */
        private fun readString(node: SyntaxNode, tree: SyntaxTree): String? {
            if (node.children.any { it.type == "template_substitution" }) return null
            return buildString {
                node.children.forEach { part ->
                    when (part.type) {
                        "string_fragment" -> append(tree.text(part))
                        "escape_sequence" -> append(unescape(tree.text(part)))
                        else -> Unit
                    }
                }
            }
        }

        /** The character an escape such as `\n`, `\x41` or `\u{1F600}` stands for; others lose the backslash. */
        private fun unescape(escape: String): String = when (escape.getOrNull(1)) {
            'n' -> "\n"; 't' -> "\t"; 'r' -> "\r"; 'b' -> "\b"; 'f' -> "\u000c"; 'v' -> "\u000b"
            'u', 'x' -> escape.drop(2).trim('{', '}').toIntOrNull(16)?.let { String(Character.toChars(it)) } ?: escape.drop(1)
            else -> escape.drop(1)
        }
    }
}
