package com.altatix.projectmodel.gradle

import app.detect.GradleScriptParser
import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * `settings.gradle` / `settings.gradle.kts`: the root project name, the module
 * list from `include(...)`, the `includeBuild(...)` paths and the
 * `pluginManagement.plugins` block.
 *
 * Only plain string literals are read. A building call with no arguments or
 * with an argument that is not a plain literal marks the module list as
 * incomplete ([includesByCode]).
 */
data class GradleSettings(
    val rootProjectName: String? = null,
    val includes: List<String> = emptyList(),
    /**
     * True when [includes] is only part of the module list: some `include(...)`
     * call has no arguments or an argument that does not resolve to a plain
     * string literal. A reference matching no known module therefore proves
     * nothing absent.
     */
    val includesByCode: Boolean = false,
    val includedBuilds: List<String> = emptyList(),
    val plugins: List<GradlePlugin> = emptyList(),
    /**
     * False when the script could not be parsed at all; the other fields then
     * hold their defaults.
     */
    val parsed: Boolean = true,
) {
    /**
     * Whether [path] is an `include(...)`d module or the parent of one. An empty
     * or incomplete module list assumes every path is included.
     */
    fun includes(path: String): Boolean =
        includesByCode || includes.isEmpty() || path in includes ||
            includes.any { included -> included.startsWith("$path:") }

    companion object {
        fun parse(fileName: String, source: String): GradleSettings {
            val tree = runCatching {
                SyntaxParser.parse(GradleScriptParser.languageOf(fileName), source)
            }.getOrNull() ?: return GradleSettings(parsed = false)
            val kts = fileName.endsWith(".kts")
            val plugins = GradleScriptParser.buildScript(tree, kts).plugins
            return if (kts) parseKotlin(tree, plugins) else parseGroovy(tree, plugins)
        }

        private fun parseKotlin(tree: SyntaxTree, plugins: List<GradlePlugin>): GradleSettings {
            val calls = tree.root().descendants().filter { it.isCallExpression }.toList()
            val includeArgs = calls.filter { it.calleeName(tree) == "include" }
                .map { it.callArguments(tree) }
            val assignment = tree.root().descendants().firstOrNull { node ->
                node.type() == "assignment" &&
                    node.findChild("directly_assignable_expression")
                        ?.let { tree.text(it)?.filterNot(Char::isWhitespace) } == "rootProject.name"
            }
            val rootProjectName = assignment?.findChild("string_literal")
                ?.takeIf { literal ->
                    literal.children().all { it.type() == "string_content" }
                }
                ?.children()?.joinToString("") { tree.text(it) }
            val includes = includeArgs.flatten().filterNotNull()
                .map { it.trim(':') }
                .filter { it.isNotEmpty() }
                .distinct()
            // A call without arguments or with an unresolved argument leaves the module list incomplete.
            val includesByCode = includeArgs.any { args -> args.isEmpty() || null in args }
            val includeBuilds = calls.filter { it.calleeName(tree) == "includeBuild" }
                .flatMap { it.callArguments(tree) }
                .filterNotNull()
            return GradleSettings(rootProjectName, includes, includesByCode, includeBuilds, plugins)
        }

        private fun parseGroovy(tree: SyntaxTree, plugins: List<GradlePlugin>): GradleSettings {
            val commands = tree.root().descendants().filter { it.isCommand }.toList()
            val includeArgs = commands.filter {
                commandName(tree, it.children().firstOrNull()) == "include"
            }.map { it.commandArguments(tree) }
            val rootCommand = commands.firstOrNull { node ->
                node.children().firstOrNull()
                    ?.let { tree.text(it)?.filterNot(Char::isWhitespace) } == "rootProject.name"
            }
            val rootProjectName = rootCommand?.children()
                ?.firstOrNull { it.type() == "string" }
                ?.stringValue(tree)
            val includes = includeArgs.flatten().filterNotNull()
                .map { it.trim(':') }
                .filter { it.isNotEmpty() }
                .distinct()
            val includesByCode = includeArgs.any { args -> args.isEmpty() || null in args }
            val includeBuilds = commands.filter {
                commandName(tree, it.children().firstOrNull()) == "includeBuild"
            }
                .flatMap { it.commandArguments(tree) }
                .filterNotNull()
            return GradleSettings(rootProjectName, includes, includesByCode, includeBuilds, plugins)
        }

        private fun SyntaxNode.calleeName(tree: SyntaxTree): String? {
            val first = children().firstOrNull() ?: return null
            return if (first.type() == "simple_identifier") tree.text(first) else null
        }

        /**
         * The arguments of a call, one entry per argument: the literal text, or
         * null when the argument is not a plain string literal.
         */
        private fun SyntaxNode.callArguments(tree: SyntaxTree): List<String?> =
            findChild("call_suffix")
                ?.findChild("value_arguments")
                ?.children().orEmpty()
                .filter { it.type() == "value_argument" && !it.isMissing }
                .map { argument ->
                    argument.children().singleOrNull()
                        ?.takeIf { it.type() == "string_literal" }
                        ?.takeIf { literal ->
                            // A literal with anything besides plain content is template-built.
                            literal.children().all { it.type() == "string_content" }
                        }
                        ?.children()?.joinToString("") { tree.text(it) }
                }

        private fun commandName(tree: SyntaxTree, node: SyntaxNode?): String? {
            if (node?.type() != "unit") return null
            val identifier = node.findChild("identifier")
                ?: node.findChild("func")?.findChild("identifier")
            return identifier?.let { tree.text(it) }
        }

        private fun SyntaxNode.stringValue(tree: SyntaxTree): String? {
            val text = tree.text(this).trim()
            val quoted = text.takeIf {
                type() == "string" && it.length >= 2 && '$' !in it
            }
            return quoted?.substring(1, quoted.length - 1)
        }

        private fun SyntaxNode.commandArguments(tree: SyntaxTree): List<String?> {
            val block = children().firstOrNull()?.findChild("func")?.findChild("arg_block")
            val items = block?.children() ?: children().drop(1)
            return items
                .filterNot { it.isMissing }
                .filterNot { it.type() == "arg_spliter" || tree.text(it).trim() in setOf("(", ")", ",") }
                .map { it.stringValue(tree) }
                .toList()
        }

        private val SyntaxNode.isCallExpression: Boolean get() = type() == "call_expression"
        private val SyntaxNode.isCommand: Boolean get() = type() == "command" || type() == "end_command"
    }
}
