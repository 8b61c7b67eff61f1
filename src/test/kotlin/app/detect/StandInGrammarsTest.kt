/*
 * Parses short samples of go.mod, go.work, gitignore, dotenv, ini, Django template, meson and
 * Groovy text with SyntaxParser and checks the resulting trees. The checks cover node types,
 * fields, texts, byte offsets and line numbers. Two private extensions turn a node list into texts
 * and list the root's child types. Each test therefore starts from the top-level shape before
 * reaching into children by index, field or child type.
 */
package app.detect

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StandInGrammarsTest {
    private fun SyntaxTree.texts(nodes: List<SyntaxNode>) = nodes.map { text(it) }
    private fun SyntaxTree.types() = root.children.map { it.type }

    @Test
    fun gomod() {
        val tree = SyntaxParser.parse(
            "gomod",
            "module example.com/héllo\n\ngo 1.22.0\n\ntoolchain go1.23.4\n\nrequire (\n\tgolang.org/x/text v0.14.0 // indirect\n)\n" +
                "replace example.com/old v1.0.0 => ../old\n",
        )
        // Each directive is one top-level node in source order, and blank lines produce no node.
        assertEquals(listOf("module_directive", "go_directive", "toolchain_directive", "require_directive", "replace_directive"), tree.types())
        val go = tree.root.children[1].field("go_version")!!
        assertEquals("1.22.0" to 3, tree.text(go) to go.line)
        // Offsets count UTF-8 bytes. The module line is 7 + 12 + 6 bytes for héllo, plus a
        // newline, giving 26; the blank line makes 27, and "go " ends at byte 30. The six-byte
        // version then ends at 36, whereas a character count would start it at 29.
        assertEquals(30 to 36, go.startByte to go.endByte) // "é" is two bytes
        assertEquals(listOf("go1.23.4"), tree.texts(tree.root.children[2].children))
        // The require block holds one spec, and its trailing // indirect is kept as a comment
        // child.
        val spec = tree.root.children[3].children.single()
        assertEquals(listOf("module_path", "version", "comment"), spec.children.map { it.type })
        assertEquals(8, spec.line)
        // The replace target ../old is typed file_path, not module_path.
        assertEquals(listOf("module_path", "version", "file_path"), tree.root.children[4].children.map { it.type })
    }

    @Test
    fun gowork() {
        val tree = SyntaxParser.parse("gowork", "go 1.22\n\nuse (\n\t./app\n\t./lib\n)\nuse ./tools\n")
        assertEquals(listOf("go_directive", "use_directive", "use_directive"), tree.types())
        val specs = tree.root.children[1].children
        assertEquals(listOf("use_spec", "use_spec"), specs.map { it.type })
        assertEquals(listOf("./app", "./lib"), specs.map { tree.text(it.children.single { c -> c.type == "file_path" }) })
        // Block-form use entries wrap each path in a use_spec, while the single-line use ./tools
        // has its path as a direct child.
        assertEquals(listOf("./tools"), tree.texts(tree.root.children[2].children))
    }

    @Test
    fun gitignore() {
        val tree = SyntaxParser.parse("gitignore", "# build output\nbuild/\n*.log\n!keep.log\n")
        assertEquals(listOf("comment", "pattern", "pattern", "pattern"), tree.types())
        // Keeps patterns built only from plain characters and separators. *.log and !keep.log are
        // expected to hold other child types and drop out.
        val plain = tree.root.children.filter { p -> p.type == "pattern" && p.children.all { it.type == "pattern_char" || it.type == "directory_separator" } }
        assertEquals(listOf("build/"), tree.texts(plain))
        assertEquals("directory_separator", tree.root.children[1].children.last().type)
    }

    @Test
    fun dotenv() {
        val tree = SyntaxParser.parse("dotenv", "# db\nexport DB_URL=\"postgres://h/db\"\nNAME=plain value # note\nEMPTY=\n")
        val assignments = tree.root.children.filter { it.type == "assignment" }
        // The export prefix is not part of the identifier.
        assertEquals(listOf("DB_URL", "NAME", "EMPTY"), assignments.map { tree.text(it.findChild("identifier")!!) })
        // The string's content node excludes the surrounding quotes.
        assertEquals("postgres://h/db", tree.text(assignments[0].findChild("string")!!.findChild("string_content")!!))
        // After the identifier, NAME's value is plain value, without the trailing # note.
        assertEquals(listOf("plain value"), tree.texts(assignments[1].children.drop(1)))
        assertEquals(1, assignments[2].children.size)
    }

    @Test
    fun ini() {
        val tree = SyntaxParser.parse("ini", "[cells]\n  root = .\n  prelude = prelude\n\n[buildfile]\n  name = BUCK.v2, BUCK\n")
        val sections = tree.root.descendants().filter { it.type == "section" }.toList()
        assertEquals(listOf("[cells]", "[buildfile]"), sections.map { tree.text(it.findChild("section_name")!!) })
        val setting = sections[1].children.single { it.type == "setting" }
        // The value keeps its comma and inner space as one setting_value.
        assertEquals("name" to "BUCK.v2, BUCK", tree.text(setting.findChild("setting_name")!!) to tree.text(setting.findChild("setting_value")!!))
        assertEquals(6, setting.line)
    }

    @Test
    fun htmldjango() {
        val tree = SyntaxParser.parse(
            "htmldjango",
            "{% extends \"base.html\" %}\n{% block content %}\n  {% if x %}{% include 'a.html' %}{% endif %}\n" +
                "  {% block inner %}{{ y }}{% endblock %}\n{% endblock %}\n",
        )
        // Only the outermost tags are root children: the extends tag is unpaired and the outer
        // block is paired.
        assertEquals(listOf("unpaired_statement", "paired_statement"), tree.types())
        val (extends, block) = tree.root.children
        assertEquals(listOf("extends", "\"base.html\""), tree.texts(extends.children))
        assertEquals(listOf("tag_name", "string"), extends.children.map { it.type })
        assertEquals("block", tree.text(block.childByField("tag_name")!!))
        assertEquals("content", tree.text(block.children.first { it.type == "variable" }))
        // descendants reaches the nested pairs, here the if and the inner block, in source order.
        val nested = block.descendants().filter { it.type == "paired_statement" }.map { tree.text(it.childByField("tag_name")!!) }.toList()
        assertEquals(listOf("if", "block"), nested)
        assertEquals(3, block.descendants().first { it.type == "unpaired_statement" }.line)
    }

    @Test
    fun meson() {
        val text = "project('demo', ['c', 'cpp'],\n  version : '1.0',\n  default_options : ['cpp_std=c++17'],\n)\ncc = meson.get_compiler('c')\n"
        val tree = SyntaxParser.parse("meson", text)
        val project = tree.root.children.first()
        assertEquals("normal_command", project.type)
        assertEquals("project", tree.text(project.child("command")!!))
        // The positional 'demo', the language list and the two key : value pairs follow the
        // command name as children.
        assertEquals(listOf("identifier", "variableunit", "list", "pair", "pair"), project.children.map { it.type })
        val options = project.children.last()
        assertEquals("default_options", tree.text(options.child("key")!!))
        val entry = options.child("value")!!.children.single()
        assertEquals("string" to "'cpp_std=c++17'", entry.type to tree.text(entry))
        // The sample is ASCII, so the character index from indexOf equals the byte offset.
        assertEquals(text.indexOf("'cpp_std") to 3, entry.startByte to entry.line)
        assertEquals(1 to 4, project.line to project.endLine)
    }

    @Test
    fun groovy() {
        val tree = SyntaxParser.parse(
            "groovy",
            """
            plugins {
                id 'java'
                id("application")
            }
            dependencies {
                implementation 'com.google.guava:guava:33.0.0-jre'
                testImplementation(platform("org.junit:junit-bom:5.10.0"))
            }
            java {
                toolchain {
                    languageVersion = JavaLanguageVersion.of(21)
                }
            }
            """.trimIndent(),
        )
        // The first child of a closure's block is taken as its name: plugins, dependencies or
        // java.
        fun blockName(node: SyntaxNode) = node.findChild("block")?.children?.first()?.let { tree.text(it) }
        fun commands(node: SyntaxNode) = node.findChild("block")!!.children.filter { it.type == "command" || it.type == "end_command" }
        assertEquals(listOf("plugins", "dependencies", "java"), tree.root.children.map(::blockName))
        val (plugin, call) = commands(tree.root.children[0])
        assertEquals(listOf("unit", "string"), plugin.children.map { it.type })
        assertEquals("\"application\"", tree.text(call.children.single().findChild("func")!!.findChild("arg_block")!!.children.single()))
        val (guava, bom) = commands(tree.root.children[1])
        assertEquals("implementation" to "'com.google.guava:guava:33.0.0-jre'", tree.text(guava.children[0]) to tree.text(guava.children[1]))
        assertEquals(0, guava.children[1].children.size)
        assertEquals("platform", tree.text(bom.children[0].findChild("func")!!.findChild("arg_block")!!.children[0].findChild("func")!!.findChild("identifier")!!))
        // The assignment sits in the toolchain block nested inside java, one command at each
        // level.
        val assignment = commands(commands(tree.root.children[2]).single()).single()
        assertEquals(listOf("unit", "operators", "unit"), assignment.children.map { it.type })
        val of = assignment.children[2].findChild("func")!!
        assertEquals("of" to "21", tree.text(of.findChild("identifier")!!) to tree.text(of.findChild("arg_block")!!.children.single()))
        assertEquals("number" to 11, of.findChild("arg_block")!!.children.single().let { it.type to it.line })
    }
}
