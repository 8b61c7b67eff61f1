package app.detect

import com.altatix.projectmodel.ShellWord
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

object CommandExtractor {
    // Node types that introduce runtime shell expansion. A word containing one of
    // them has a dynamic value.
    private val expansionNodeTypes = setOf(
        "expansion",
        "simple_expansion",
        "command_substitution",
        "process_substitution",
        "arithmetic_expansion",
    )

    private val yamlMapper = YAMLMapper()

    fun parseShellScript(script: String): List<List<String>> {
        // A parser exception or a null tree yields no commands. Unlike in parseShellCommand, a
        // tree with errors is still walked.
        val tree = runCatching { SyntaxParser.parse("bash", script) }.getOrNull() ?: return emptyList()
        return tree.root().descendants()
            .filter(::isCommandNode)
            .mapNotNull { commandWords(tree, it) }
            .toList()
    }

    /**
     * Parses [script] only when it is exactly one simple command — no pipelines,
     * lists, redirections, or multiple statements.
     * Compound input returns null so callers never analyse a fragment of it.
     */
    fun parseShellCommand(script: String): List<ShellWord>? {
        val tree = runCatching { SyntaxParser.parse("bash", script) }.getOrNull() ?: return null
        // Malformed input is rejected.
        if (tree.hasErrors()) return null
        // Placeholder nodes flagged as missing are ignored when counting statements.
        val statements = tree.root().children().filterNot { it.isMissing }
        // Zero statements or several, such as "a; b", return null.
        val command = statements.singleOrNull() ?: return null
        // Pipelines, lists and other compound statements have another node type and are rejected.
        if (command.type() != "command") return null
        // Every child of the command must be its name or one of its arguments.
        if (command.children().any { it.fieldName() != "name" && it.fieldName() != "argument" }) return null
        // The command's text must equal the input (modulo outer whitespace): any extra
        // text escapes the node.
        if (tree.textOf(command).trim() != script.trim()) return null
        val name = command.childByField("name") ?: return null
        // command_name wraps the real word. If the wrapper has no child, the command is rejected,
        // unlike commandWords, which falls back to the wrapper.
        val nameNode = name.takeIf { it.type() != "command_name" } ?: name.firstChild() ?: return null
        val words = listOf(nameNode) + command.childrenByField("argument")
        return words.map { toShellWord(tree, it) }
    }

    // Extracts the commands run by the shell script, Makefile recipes, Dockerfile RUN
    // instructions or GitHub workflow `run:` steps at [path].
    fun extractCommands(
        path: String,
        pathUtils: PathUtils,
    ): List<List<String>> {
        val name = path.substringAfterLast('/')
        return when {
            name.endsWith(".sh") ->
                pathUtils.read(path)?.let { parseShellScript(it) } ?: emptyList()

            name in MakeDetector.makefileNames ->
                MakeDetector.parseTargets(path, pathUtils)
                    .flatMap { target -> target.recipe.flatMap { parseShellScript(it.trimStart('@', '-', '+', ' ', '\t')) } }

            // This matches names such as Dockerfile, Dockerfile.dev and build.Dockerfile.
            name.startsWith("Dockerfile") || name.endsWith(".Dockerfile") || name.endsWith(".dockerfile") ->
                pathUtils.read(path)?.let { text -> parseDockerfile(text).flatMap(::parseShellScript) } ?: emptyList()

            // The path must be relative and begin with exactly this prefix. Workflow files
            // anywhere else are not matched.
            path.startsWith(".github/workflows/") && (name.endsWith(".yml") || name.endsWith(".yaml")) ->
                pathUtils.read(path)?.let { text -> parseWorkflowRuns(text).flatMap(::parseShellScript) } ?: emptyList()

            else -> emptyList()
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // HELPERS FOR COMMAND EXTRACTION
    ////////////////////////////////////////////////////////////////////////////////

    // Lists the shell command of each RUN instruction by parsing the Dockerfile.
    // RUN instructions without a shell command are skipped.
    private fun parseDockerfile(text: String): List<String> {
        val tree = runCatching { SyntaxParser.parse("dockerfile", text) }.getOrNull() ?: return emptyList()
        return tree.root().descendants()
            .filter(::isRunInstruction)
            .mapNotNull { shellCommandText(tree, it) }
            .toList()
    }

    // Parses the workflow as YAML and collects every string value of a `run` key
    // anywhere in the document.
    private fun parseWorkflowRuns(text: String): List<String> {
        // A malformed workflow file is a parse failure, not a crash.
        val root = runCatching { yamlMapper.readTree(text) }.getOrNull() ?: return emptyList()
        val commands = ArrayList<String>()
        collectRunCommands(commands, root)
        return commands
    }

    private fun isRunInstruction(node: SyntaxNode) = node.type() == "run_instruction"

    // The literal text of a word, trimmed. A raw_string loses its single quotes, a
    // string without expansions loses its double quotes; anything else is kept as written.
    private fun nodeText(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): String {
        val text = tree.textOf(node).trim()
        return when {
            // removeSurrounding strips only when the quote is present at both ends, so an
            // unbalanced word keeps its text.
            node.type() == "raw_string" -> text.removeSurrounding("'")
            // A double-quoted string is unquoted only when it contains no expansion;
            // otherwise it is kept as written.
            node.type() == "string" && node.descendants().none { it.type() in expansionNodeTypes }
            -> text.removeSurrounding("\"")

            else -> text
        }
    }

    // The text of the shell_command inside a RUN instruction, if it has one.
    private fun shellCommandText( tree: SyntaxTree,
                                  node: SyntaxNode ): String? {
        // This returns null when the RUN instruction has no shell_command node, and mapNotNull
        // then drops that instruction.
        return node.firstDescendantOfType("shell_command")
            ?.let { tree.textOf(it) }
    }

    // Builds the ShellWord for one word node. `raw` is the verbatim source text;
    // `literal` is the plain value only when no dynamic (runtime) part is present —
    // otherwise null. A double-quoted word containing a backslash, or a bare word
    // with characters outside a safe set, also gets no literal.
    private fun toShellWord(tree: SyntaxTree,
                            node: SyntaxNode): ShellWord {
        val raw = tree.textOf(node)
        // One expansion anywhere inside the word, however deeply nested, makes the whole word
        // dynamic.
        val hasExpansion = node.descendants().any { it.type() in expansionNodeTypes }
        val literal =
            when {
                hasExpansion -> {
                    null
                }

                node.type() == "raw_string" -> {
                    raw.removeSurrounding("'") // single-quoted: no escape processing

                }

                node.type() == "string" -> { // double-quoted: no literal if it contains a backslash

                    val inner = raw.removeSurrounding("\"")
                    // Backslash escapes would need processing to give the runtime value, so such
                    // strings get no literal.
                    inner.takeIf { '\\' !in inner }
                }

                node.type() == "word" || node.type() == "number" -> {
                    // A bare word qualifies only if it is non-empty and every character is a
                    // letter, a digit or one of _./:=@+,%-. For example, "--out=a.txt" keeps its
                    // literal, while "*.txt" or "~" gets none.
                    raw.takeIf { it.isNotEmpty() && it.all { c -> c.isLetterOrDigit() || c in "_./:=@+,%-" } }
                }

                else -> {
                    null
                }
            }
        return ShellWord(raw, literal, hasExpansion)
    }

    // Recursively collects every string value bound to a `run` key. All other
    // values, including non-string `run` values, are walked for nested `run` keys.
    private fun collectRunCommands(
        list: ArrayList<String>,
        node: JsonNode,
    ) {
        if( node.isObject ) {
            node.properties().forEach { (key, value) ->
                when {
                    // A non-string run value, such as a mapping or a list, is searched for nested
                    // run keys instead.
                    key == "run" && value.isString ->
                        list.add(value.asString())

                    else -> collectRunCommands(list, value)
                }
            }
        } else if( node.isArray ) {
            node.values().forEach {
                collectRunCommands(list, it)
            }
        }
    }

    // node structure
    // fields: name, argument, ...
    private fun isCommandNode(node: SyntaxNode) = node.type() == "command"

    // The words of one command: the command name (its `command_name` wrapper
    // unwrapped to the inner node when it has one), then every argument in order.
    private fun commandWords(
        tree: SyntaxTree,
        node: SyntaxNode,
    ): List<String>? {
        val nameNode = node.childByField("name") ?: return null
        // When command_name has no child, the wrapper itself is used, so a name is always
        // produced.
        val name = nameNode.takeIf { it.type() != "command_name" } ?: nameNode.firstChild() ?: nameNode
        val args =
            node.childrenByField("argument")
                .map { nodeText(tree, it) }
        // The name comes first, then the arguments in source order, each unquoted by nodeText.
        return listOf(nodeText(tree, name)) + args
    }
}
