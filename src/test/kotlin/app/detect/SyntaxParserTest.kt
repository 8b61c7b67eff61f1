/*
 * Checks that each listed grammar loads and yields the node types and field names its callers
 * read, then checks the node API on one Python parse. The types helper flattens a parse into one
 * set of node types plus field names marked with a trailing colon. A single containsAll check
 * therefore covers both kinds, and extra entries never fail it.
 */
package app.detect

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class SyntaxParserTest {
    /** The node types of a parse, and each field name as "name:". */
    private fun types(language: String, text: String): Set<String> =
        SyntaxParser.parse(language, text).root.childSequence()
            .flatMap { node -> sequenceOf(node.type) + node.allChildren.mapNotNull { it.fieldName?.let { f -> "$f:" } } }.toSet()

    @Test
    fun everyGrammarLoadsAndGivesTheNodesItsCallersRead() {
        // Each entry pairs a minimal sample with the types and the name: field markers that must
        // appear in its parse.
        val samples = mapOf(
            "python" to ("from a import b\nx = f(y=1)\n" to setOf("import_from_statement", "assignment", "call", "keyword_argument", "module_name:", "left:", "function:", "arguments:", "value:")),
            "go" to ("package m\ntype T struct{ A int }\n" to setOf("package_clause", "type_spec", "struct_type", "field_declaration", "name:", "type:")),
            "javascript" to ("module.exports = { a: 'x' }" to setOf("assignment_expression", "object", "pair", "string_fragment", "left:", "right:", "key:")),
            "typescript" to ("export default { a: 1 } satisfies X" to setOf("export_statement", "satisfies_expression")),
            "tsx" to ("export default { a: <b/> }" to setOf("export_statement", "object")),
            "bash" to ("build --cxxopt=-std=c++17" to setOf("command", "command_name", "word", "name:", "argument:")),
            "ruby" to ("gem 'rails', '~> 7'" to setOf("call", "argument_list", "string_content", "method:", "arguments:")),
            "scala" to ("val x = \"a\" %% \"b\"" to setOf("val_definition", "infix_expression", "string", "pattern:", "value:", "left:", "operator:", "right:")),
            "kotlin" to ("plugins { id(\"java\") }" to setOf("call_expression", "annotated_lambda", "value_arguments", "string_content")),
            "cmake" to ("set(CMAKE_CXX_STANDARD 17)" to setOf("normal_command", "argument_list", "unquoted_argument")),
            "swift" to ("let p = Package(name: \"a\")" to setOf("call_expression", "value_argument", "line_str_text", "name:", "value:")),
            "dockerfile" to ("RUN make all" to setOf("run_instruction", "shell_command")),
            "toml" to ("[a.b]\nc = \"d\"\n[[e]]\n" to setOf("table", "dotted_key", "pair", "bare_key", "string", "table_array_element")),
            "xml" to ("<project><a>1</a><b/></project>" to setOf("element", "STag", "EmptyElemTag", "Name", "CharData")),
            "lua" to ("target(\"x\")\nt = { a = 'b' }" to setOf("function_call", "arguments", "table_constructor", "field", "string_content", "name:", "value:", "arguments:")),
            "make" to ("CXXFLAGS = -std=c++17\nall:\n\tcc x.c\n" to setOf("variable_assignment", "rule", "recipe", "name:", "value:")),
            "starlark" to ("cc_library(name = \"x\")" to setOf("call", "argument_list", "keyword_argument", "string", "function:", "arguments:", "name:", "value:")),
            "requirements" to ("requests>=2.0\n" to setOf("requirement", "package", "version_spec")),
        )
        // On failure, the message shows the language and the whole set that was found.
        for ((language, sample) in samples) {
            val found = types(language, sample.first)
            assertTrue(found.containsAll(sample.second), "$language: $found")
        }
    }

    @Test
    fun nodesKeepFieldsByteOffsetsLinesAndParents() {
        val tree = SyntaxParser.parse("python", "é = 1\ndef f(): pass\n")
        val function = tree.root.findDescendant("function_definition")!!
        assertEquals("f", tree.text(function.field("name")!!))
        assertEquals(2, function.line())
        // é takes two bytes, so the first line, é = 1 plus its newline, is 7 bytes and def starts
        // at byte 7; a character count would give 6.
        assertEquals(7, function.startByte)
        // The first ancestor of the name node is its direct parent, the function definition.
        assertEquals(function, function.field("name")!!.ancestors().first())
        // An unknown language name throws IllegalArgumentException.
        assertThrows<IllegalArgumentException> { SyntaxParser.parse("cobol", "") }
    }
}
