/*
 * Reads the dependency declarations of a Gradle build script and turns each one into a
 * GradleDependency. The file name picks the grammar, and a parse failure gives an empty list.
 * Top-level `dependencies` blocks are found and their statements flattened. Each statement then
 * goes to parseCallDependency for the Kotlin DSL or to parseUnitDependency for Groovy. Both
 * parsers unwrap platform-style wrappers and then record one of four results: a module coordinate,
 * a project path, a version catalog alias, or the statement text as an unsolvedReference. Calls
 * that name files or Gradle APIs produce nothing.
 */
package app.detect

import com.altatix.projectmodel.gradle.GradleDependency

object GradleDependencyExtractor {

    /**
     * Wrapper calls whose argument is itself the notation; both parsers step into them instead of
     * recording them.
     */
    private val platformModifiers = setOf("platform", "enforcedPlatform", "testFixtures")
    /**
     * Calls that declare files or Gradle-provided APIs rather than modules; a statement using one
     * yields no dependency.
     */
    private val gradleApiNames = setOf("files", "fileTree", "gradleApi", "localGroovy", "gradleTestKit", "gradleKotlinDsl")
    /**
     * Groovy node types that are scanned as statements, both at the top level and inside a block.
     */
    private val commandNodeTypes = setOf("command", "end_command")

    fun parseDependencies(gradleFileName: String, buildFileContent: String): List<GradleDependency> {
        // Only the suffix decides, so "build.gradle" and any other non-.kts name are parsed as
        // Groovy.
        val isKotlinDsl = gradleFileName.endsWith(".kts")
        val language = if (isKotlinDsl) "kotlin" else "groovy"
        // Any exception from the parser, or a null tree, gives an empty list instead of
        // propagating.
        val tree = runCatching { SyntaxParser.parse(language, buildFileContent) }.getOrNull() ?: return emptyList()

        return if (isKotlinDsl) {
            // Only direct children of the root are examined, so a `dependencies` block nested
            // inside another block is not read.
            tree.root().children()
                .filter { it.nodeType() == "call_expression" && calleeText(tree, it) == "dependencies" }
                .flatMap(::lambdaStatements)
                .mapNotNull { parseCallDependency(tree, it) }
        } else {
            tree.root().children()
                .filter { it.nodeType() in commandNodeTypes && blockIdentifierText(tree, it) == "dependencies" }
                .flatMap(::filterCommandNodes)
                .mapNotNull { parseUnitDependency(tree, it) }
        }
    }

    /**
     * Parses one Kotlin DSL statement such as `implementation("g:n:1")`. Returns null for
     * non-calls, for file or API calls, and for unusable project or kotlin arguments.
     */
    fun parseCallDependency(tree: SyntaxTree, node: SyntaxNode): GradleDependency? {
        if (node.nodeType() != "call_expression") {
            return null
        }
        // The configuration may be written as a quoted callee, `"kapt"(...)`, in which case its
        // string content is used; otherwise the callee name is used.
        val configuration = (node.children().firstOrNull() ?: return null).let {
            if (it.nodeType() == "string_literal") stringLiteralText(tree, it) else calleeText(tree, node)
        } ?: return null
        // Only the first argument is read, and its last child is the expression itself, after any
        // `name =` label.
        var current = valueArguments(node).firstOrNull()?.children()?.lastOrNull() ?: return null

        // Unwrap platform(...), enforcedPlatform(...) and testFixtures(...) calls down to the notation
        while (current.nodeType() == "call_expression") {
            // Whitespace is removed so a chain split across lines still matches the `libs.`
            // prefix.
            val expressionText = calleeText(tree, current)?.filterNot { it.isWhitespace() }
            // `libs.foo.bar.get()` is parsed as a call; it is recorded as the alias
            // "libs.foo.bar".
            if (expressionText != null && expressionText.startsWith("libs.") && expressionText.endsWith(".get")) {
                return GradleDependency(
                    configuration = configuration,
                    position = node.position(),
                    versionCatalogAlias = expressionText.removeSuffix(".get"),
                )
            }

            val first = valueArguments(current).firstOrNull()?.children()?.lastOrNull()
            // Only the platform modifiers keep the loop going; every other branch returns.
            current = when (expressionText) {
                "project" ->
                    return stringLiteralText(tree, first)?.takeIf { it.startsWith(":") }?.let {
                        GradleDependency(configuration, node.position(), projectPath = it)
                    }
                in gradleApiNames -> return null
                "kotlin" ->
                    return stringLiteralText(tree, first)?.let {
                        // For example, `kotlin("stdlib")` gives
                        // "org.jetbrains.kotlin:kotlin-stdlib"; no version is taken from further
                        // arguments.
                        GradleDependency(configuration, node.position(), externalModuleName = "org.jetbrains.kotlin:kotlin-$it")
                    }
                in platformModifiers -> first ?: return null
                else ->
                    return GradleDependency(
                        configuration = configuration,
                        position = node.position(),
                        unsolvedReference = tree.text(node).trim().toString(),
                    )
            }
        }

        // The whole statement text, stored whenever the notation can't be resolved.
        val noticeText = tree.text(node).trim().toString()
        return when (current.nodeType()) {
            "string_literal" -> {
                // True when the literal holds no template entries.
                val justStringContent = current.children().all { it.nodeType() == "string_content" }
                // Only plain content pieces are joined, so templates vanish: "g:n:$v" becomes
                // "g:n:".
                val dslNotation = current.children()
                    .filter { it.nodeType() == "string_content" }
                    .joinToString("") { contentText(tree, it) }
                val text = tree.text(current).trim().toString().removeSurrounding("\"").removeSurrounding("\"\"\"")
                // Templates are tolerated only outside group and name. "g:n:$v" passes, while
                // "$g:n:1" fails every test and becomes unresolved.
                val notInterpolation =
                    justStringContent ||
                        !text.substringBeforeLast(':').contains('$') ||
                        (text.count { it == ':' } < 1) ||
                        text.split(':').let { it.size >= 2 && !it[0].contains('$') && !it[1].contains('$') }
                if (!notInterpolation) {
                    GradleDependency(configuration, node.position(), unsolvedReference = noticeText)
                } else {
                    // The version is kept only for a literal with no templates.
                    createDependency(configuration, node.position(), dslNotation, justStringContent, noticeText)
                }
            }
            "navigation_expression" -> {
                val text = tree.text(current).filterNot { it.isWhitespace() }
                if (text.startsWith("libs.")) {
                    GradleDependency(
                        configuration = configuration,
                        position = node.position(),
                        versionCatalogAlias = text.removeSuffix(".get()"),
                    )
                } else {
                    GradleDependency(configuration, node.position(), unsolvedReference = noticeText)
                }
            }
            else -> GradleDependency(configuration, node.position(), unsolvedReference = noticeText)
        }
    }

    /**
     * Parses one Groovy statement whose first child is a unit naming the configuration, as in
     * `implementation 'g:n:1'`.
     */
    fun parseUnitDependency(tree: SyntaxTree, node: SyntaxNode): GradleDependency? {
        // `implementation('x') { … }` is a block whose first child is the call; only a notation read
        // in full counts there, so `if (…) { … }` gives nothing.
        node.children().firstOrNull()?.takeIf { it.nodeType() == "block" }
            ?.let { return parseUnitDependency(tree, it)?.takeIf { dep -> dep.unsolvedReference == null } }
        // A statement that doesn't start with a unit is not a dependency.
        val unit = node.children().firstOrNull()?.takeIf { it.nodeType() == "unit" } ?: return null
        val configuration = identifierText(tree, unit) ?: return null
        var position = node.position()
        val noticeText = tree.text(node).trim().toString()
        // Parenthesized form `implementation('x')` takes args from the call's arg_block; the bare
        // form `implementation 'x'` takes the node's remaining children.
        var args = unit.child("func")?.child("arg_block")?.children() ?: node.children().drop(1)

        // Unwrap platform(...), enforcedPlatform(...) and testFixtures(...) calls down to the notation
        while (true) {
            // The loop ends when the first argument is not a call, leaving args at the notation.
            val first = args.firstOrNull()?.takeIf { it.nodeType() == "unit" }?.child("func") ?: break
            val expressionText = first.child("identifier")?.let { tree.text(it) }
            when (expressionText) {
                "project" ->
                    return unquotedStringArgument(tree, first.child("arg_block"))?.takeIf { it.startsWith(":") }?.let {
                        GradleDependency(configuration, position, projectPath = it)
                    }
                in gradleApiNames -> return null
                // Any other call is unresolved; platform modifiers fall through and the loop
                // descends into their arguments.
                !in platformModifiers -> return GradleDependency(configuration, position, unsolvedReference = noticeText)
            }
            // A platform modifier with no parenthesized arguments gives null.
            args = first.child("arg_block")?.children() ?: return null
        }

        val firstArg = args.firstOrNull() ?: return null
        return when {
            firstArg.nodeType() == "string" -> {
                // One quote character is cut from each end; text shorter than two characters is
                // unresolved.
                val text = tree.text(firstArg).trim().toString().takeIf { it.length >= 2 }?.let {
                    it.substring(1, it.length - 1)
                } ?: return GradleDependency(configuration, position, unsolvedReference = noticeText)
                val notInterpolation =
                    text.split(':').let { parts -> parts.size < 2 || (!parts[0].contains('$') && !parts[1].contains('$')) }
                if (!notInterpolation) {
                    GradleDependency(configuration, position, unsolvedReference = noticeText)
                } else {
                    // Only the text before the first '$' is passed on, so "g:n:$v" becomes "g:n:".
                    // The version is kept only when the string node has no children and no '$'.
                    createDependency(configuration, position, text.substringBefore('$'), firstArg.children().isEmpty() && '$' !in text, noticeText)
                }
            }
            // Map notation `group: 'g', name: 'n', version: '1'` is recognised by its separators.
            args.any { it.nodeType() == "arg_spliter" } -> {
                // Each key unit is paired with the first string after it. Repeated keys keep the
                // last value.
                val namedArgs =
                    args.withIndex()
                        .filter { it.value.nodeType() == "unit" }
                        .mapNotNull { (index, entry) ->
                            val key = identifierText(tree, entry) ?: return@mapNotNull null
                            args.drop(index + 1)
                                .firstOrNull { it.nodeType() == "string" }
                                ?.let { key to tree.text(it).trim().toString().trim('\'', '"') }
                        }
                        .toMap()
                val group = namedArgs["group"]
                val name = namedArgs["name"]
                if (group != null && name != null) {
                    // The version is null when no `version:` key is given.
                    GradleDependency(configuration, position, externalModuleName = "$group:$name", externalModuleVersion = namedArgs["version"])
                } else {
                    GradleDependency(configuration, position, unsolvedReference = noticeText)
                }
            }
            firstArg.nodeType() == "unit" -> {
                // A bare `libs.foo` reference becomes an alias; any other unit is unresolved.
                val text = tree.text(firstArg).trim().toString().takeIf { it.startsWith("libs.") }
                if (text == null) {
                    GradleDependency(configuration, position, unsolvedReference = noticeText)
                } else {
                    GradleDependency(
                        configuration = configuration,
                        position = position,
                        versionCatalogAlias = text.removeSuffix(".get()"),
                    )
                }
            }
            else -> GradleDependency(configuration, position, unsolvedReference = noticeText)
        }
    }

    private fun createDependency(
        configuration: String,
        position: Int,
        gavString: String,
        keepVersion: Boolean,
        unsolvedReference: String,
    ): GradleDependency {
        val split = gavString.split(':')
        if (split.size < 2 || split[0].isBlank() || split[1].isBlank()) {
            return GradleDependency(configuration, position, unsolvedReference = unsolvedReference)
        }
        val module = split[0] + ":" + split[1]
        val version = split.getOrNull(2)
            ?.substringBefore('@')
            ?.takeIf { keepVersion && it.isNotBlank() }

        return GradleDependency(configuration, position, module, version)
    }

    /**
     * Returns text only for plain or dotted names; any other callee gives null.
     */
    private fun calleeText(tree: SyntaxTree, node: SyntaxNode): String? {
        val callee = node.children().firstOrNull() ?: return null
        return when (callee.nodeType()) {
            "simple_identifier", "navigation_expression" -> tree.text(callee)
            else -> null
        }
    }

    // The grammar nests `implementation("x") { … }` as the call `implementation("x")` inside a
    // call that adds the lambda, so such a statement is given as its inner call.
    private fun lambdaStatements(node: SyntaxNode): List<SyntaxNode> =
        node.child("call_suffix")
            ?.child("annotated_lambda")
            ?.child("lambda_literal")
            ?.child("statements")
            ?.children()
            .orEmpty()
            .map { st -> st.children().firstOrNull()?.takeIf { st.nodeType() == "call_expression" && it.nodeType() == "call_expression" } ?: st }

    /**
     * Empty when the call has no parentheses, for example a trailing lambda only.
     */
    private fun valueArguments(node: SyntaxNode): List<SyntaxNode> =
        node.child("call_suffix")?.child("value_arguments")?.children().orEmpty()

    /**
     * Returns the content of the first string_literal child, or null if it holds any template
     * entry.
     */
    private fun stringLiteralText(tree: SyntaxTree, node: SyntaxNode?): String? {
        val literal = node?.childSequence()?.firstOrNull { it.nodeType() == "string_literal" } ?: return null
        if (!literal.children().all { it.nodeType() == "string_content" }) {
            return null
        }
        return literal.children().joinToString("") { nodeText(tree, it) }
    }

    /**
     * Reads a unit's name, either its own identifier or the identifier of its func for the
     * `name(...)` form.
     */
    private fun identifierText(tree: SyntaxTree, node: SyntaxNode?): String? {
        if (node == null || node.nodeType() != "unit") {
            return null
        }
        val identifier = node.child("identifier") ?: node.child("func")?.child("identifier") ?: return null
        return tree.text(identifier)
    }

    /**
     * A Groovy command is named by the first unit inside its block.
     */
    private fun blockIdentifierText(tree: SyntaxTree, node: SyntaxNode): String? =
        identifierText(tree, node.child("block")?.children()?.firstOrNull())

    private fun filterCommandNodes(node: SyntaxNode): List<SyntaxNode> {
        val block = node.child("block")?.children() ?: return emptyList()
        return block.filter { it.nodeType() in commandNodeTypes }
    }

    /**
     * Finds the first string anywhere beneath the node and strips its quotes; any '$' gives null.
     */
    private fun unquotedStringArgument(tree: SyntaxTree, node: SyntaxNode?): String? {
        val literal = node?.descendants()?.firstOrNull { it.nodeType() == "string" } ?: return null
        val contents = tree.text(literal).trim()
        return contents.takeIf { it.length >= 2 && '$' !in it }?.let { it.substring(1, it.length - 1) }
    }

    private fun contentText(tree: SyntaxTree, node: SyntaxNode): CharSequence = tree.text(node)
    private fun nodeText(tree: SyntaxTree, node: SyntaxNode): CharSequence = tree.text(node)
}
