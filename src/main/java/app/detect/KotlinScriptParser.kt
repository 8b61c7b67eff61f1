package app.detect

import com.altatix.projectmodel.gradle.GradleAndroid
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.RegisteredTask

/**
 * Parses the syntax tree of a Gradle Kotlin build script ([SyntaxTree]) into a
 * [GradleScript] model.
 */
internal class KotlinScriptParser(private val tree: SyntaxTree) {

    private fun text(node: SyntaxNode): String = tree.textOf(node)

    /**
     * The callee text of a `call_expression`: its leading identifier, or the
     * dotted path when the call goes through a navigation (e.g.
     * `configurations.getByName`).
     */
    private fun calleeName(node: SyntaxNode): String? {
        // Only the first child is considered, so a string-literal callee such as
        // `"implementation"(…)` gives null.
        val callee = node.children().firstOrNull()
        return if (callee != null &&
            (callee.type() == "simple_identifier" || callee.type() == "navigation_expression")
        ) {
            text(callee)
        } else {
            null
        }
    }

    /**
     * The statements of a call's trailing lambda block, e.g. the body of
     * `dependencies { ... }` or `subprojects { ... }`. The grammar nests `f(x) { … }` as the call
     * `f(x)` inside a call that adds the lambda: the inner call reads the outer one's lambda, and
     * such a statement is given as its inner call.
     */
    private fun trailingLambdaStatements(node: SyntaxNode): List<SyntaxNode> =
        (node.child("call_suffix")?.child("annotated_lambda")
            ?: node.parent()?.takeIf { it.children().firstOrNull() == node }?.child("call_suffix")?.child("annotated_lambda"))
            ?.child("lambda_literal")
            ?.child("statements")
            ?.children().orEmpty()
            .map { st -> st.children().firstOrNull()?.takeIf { st.type() == "call_expression" && it.type() == "call_expression" } ?: st }

    /**
     * The value arguments of a call's parenthesized argument list, e.g. the
     * arguments of `implementation("…")`.
     */
    private fun valueArguments(node: SyntaxNode): List<SyntaxNode> =
        node.child("call_suffix")?.child("value_arguments")?.children().orEmpty()

    /**
     * The text of the first string literal in [node], or null when there is
     * none or it holds anything other than plain `string_content` (e.g.
     * interpolation).
     */
    private fun stringValue(node: SyntaxNode?): String? {
        val literal = node?.childSequence()?.firstOrNull { it.type() == "string_literal" } ?: return null
        return if (literal.children().all { it.type() == "string_content" }) {
            literal.children().joinToString("") { text(it) }
        } else {
            null
        }
    }

    fun parseScript(): GradleScript {
        // Only top-level call expressions; assignments and declarations are handled separately
        // below.
        val calls = tree.root().children().filter { it.type() == "call_expression" }

        val blockPlugins = calls.filter { calleeName(it) == "plugins" }
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { parsePlugin(it) }

        val directPlugins = calls.mapNotNull { parseApplyPlugin(it) }

        // Plugins from `plugins { }` blocks come before those from `apply(plugin = …)`.
        val plugins = blockPlugins + directPlugins

        fun pluginsInBlock(name: String): List<GradlePlugin> =
            calls.filter { calleeName(it) == name }
                .flatMap { trailingLambdaStatements(it) }
                .flatMap { st ->
                    if (st.type() == "call_expression" && calleeName(st) == "plugins") {
                        trailingLambdaStatements(st).mapNotNull { parsePlugin(it) }
                    } else {
                        // Inside `subprojects` / `allprojects`, a nested `plugins { }` block is
                        // parsed like the top-level one. Any other statement counts only if it is
                        // an `apply(plugin = …)` call.
                        listOfNotNull(parseApplyPlugin(st))
                    }
                }

        val subprojectsPlugins = pluginsInBlock("subprojects")
        val allprojectsPlugins = pluginsInBlock("allprojects")

        // A set, since it is used for membership checks when excluding container contents.
        val containers = calls.filter { calleeName(it) in GradleScriptParser.projectContainers }.toSet()

        fun SyntaxNode.isInsideNoneOf(set: Set<SyntaxNode>): Boolean =
            ancestors().none { it in set }

        // Nodes nested in a project container block are left out.
        val tasks = tree.root().childSequence()
            .filter { it.isInsideNoneOf(containers) }
            .flatMap { parseTasks(it) }
            .toList()

        val application = calls.firstOrNull { calleeName(it) == "application" }

        // The `application { }` block is searched first. A top-level assignment whose first
        // child's text is a main-class property is the fallback. Only the line is recorded.
        val mainClassProp = application?.childSequence()
            ?.firstOrNull { it.type() == "simple_identifier" && text(it) in GradleScriptParser.mainClassProperties }
            ?.lineNumber()
            ?: tree.root().children()
                .firstOrNull { st -> st.type() == "assignment" && st.children().firstOrNull()?.let { text(it) } in GradleScriptParser.mainClassProperties }
                ?.lineNumber()

        // The `compose.desktop` call line is preferred; otherwise the first `nativeDistributions`
        // identifier line is used.
        val composeDesktopLine = tree.root().childSequence().firstOrNull {
            it.type() == "call_expression" && calleeName(it) == "compose.desktop"
        }?.lineNumber() ?: tree.root().childSequence().firstOrNull {
            it.type() == "simple_identifier" && text(it) == "nativeDistributions"
        }?.lineNumber()

        val topLevelDeps = calls.filter { calleeName(it) == "dependencies" }
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { GradleDependencyExtractor.parseCallDependency(tree, it) }

        // Only `dependencies { }` calls written directly in a container's lambda count, not deeper
        // ones.
        val containerDeps = containers
            .flatMap { trailingLambdaStatements(it) }
            .filter { it.type() == "call_expression" && calleeName(it) == "dependencies" }
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { GradleDependencyExtractor.parseCallDependency(tree, it) }

        val projectDeps = parseProjectDependencies()
        val applicationPluginLine = application?.lineNumber()

        val android = parseAndroid(calls.filter { calleeName(it) == "android" })

        return GradleScript(
            plugins,
            subprojectsPlugins,
            allprojectsPlugins,
            projectDeps,
            mainClassProp,
            composeDesktopLine,
            applicationPluginLine,
            dependencies = topLevelDeps,
            childDependencies = containerDeps,
            tasks = tasks.distinctBy { it.name },
            android = android,
        )
    }

    /**
     * Collects facts over the `android { }` block(s): `namespace`,
     * `applicationId`, the debug build type's `applicationIdSuffix` and the
     * product flavors. Returns null when the script has no `android { }` block.
     */
    private fun parseAndroid(androidBlocks: List<SyntaxNode>): GradleAndroid? {
        // A null result means the block is absent, unlike a block where nothing is set.
        if (androidBlocks.isEmpty()) return null
        // All nodes of those blocks, so both a direct `namespace = "…"` and a
        // nested `defaultConfig { applicationId = … }` are found.
        val statements = androidBlocks.flatMap { it.childSequence().toList() }
        // The first matching assignment in node order wins; a non-plain string value gives null.
        fun assignedValue(name: String): String? = statements.firstNotNullOfOrNull { node ->
            if (node.type() != "assignment") return@firstNotNullOfOrNull null
            val lhs = node.child("directly_assignable_expression")?.let { text(it).trim() }
            if (lhs != name) return@firstNotNullOfOrNull null
            // The assigned value is the node's last child.
            stringValue(node.children().lastOrNull())
        }
        val namespace = assignedValue("namespace")
        val applicationId = assignedValue("applicationId")
        // The debug build type: `debug { … }` or `getByName("debug") { … }`.
        val debugSuffix = statements
            .filter { node ->
                if (node.type() != "call_expression") return@filter false
                val callee = calleeName(node) ?: return@filter false
                // The call must be a `buildTypes` call or sit inside one.
                val containsBuildTypes = (node.ancestors() + node).any {
                    it.type() == "call_expression" && calleeName(it)
                        ?.let { name -> name == "buildTypes" || name.startsWith("buildTypes.") } == true
                }
                if (!containsBuildTypes) return@filter false
                // Only the last dotted segment is compared: `buildTypes.debug` gives `debug`. A
                // lookup such as `getByName` or `named` qualifies only when its first argument is
                // the string `debug`.
                callee.substringAfterLast('.') == "debug" ||
                    (callee.substringAfterLast('.') in containerLookupNames &&
                        stringValue(valueArguments(node).firstOrNull()) == "debug")
            }
            .flatMap { trailingLambdaStatements(it) }
            .firstNotNullOfOrNull { node ->
                if (node.type() != "assignment") return@firstNotNullOfOrNull null
                val lhs = node.child("directly_assignable_expression")?.let { text(it).trim() }
                if (lhs != "applicationIdSuffix") return@firstNotNullOfOrNull null
                stringValue(node.children().lastOrNull())
            }
        // Product flavor names, plus the line of the first `productFlavors` identifier.
        val productFlavorsLine = statements
            .firstOrNull { it.type() == "simple_identifier" && text(it) == "productFlavors" }
            ?.lineNumber()
        val productFlavors = statements
            .filter { it.type() == "call_expression" && calleeName(it) == "productFlavors" }
            .flatMap { trailingLambdaStatements(it) }
            .mapNotNull { node ->
                if (node.type() != "call_expression" || calleeName(node) !in containerElementCalls) return@mapNotNull null
                stringValue(valueArguments(node).firstOrNull())
            }
            .distinct()
        return GradleAndroid(
            namespace = namespace,
            applicationId = applicationId,
            debugSuffix = debugSuffix,
            productFlavors = productFlavorsLine,
            flavors = productFlavors,
        )
    }

    private fun parsePlugin(node: SyntaxNode): GradlePlugin? {
        // Peel infix chains (e.g. `id("x") version "1.0"`) down to their first
        // operand; a chain holding `apply` and ending in `false` yields no plugin.
        var current = node
        while (current.type() == "infix_expression") {
            val ids = current.children().map { text(it) }
            // A chain like `id("x") version "1.0" apply false` declares the plugin without
            // applying it, so it gives no plugin at all. The check runs on each infix level as it
            // is peeled, so the outermost chain decides.
            if (ids.contains("apply") && ids.last() == "false") return null
            // The first child is the left operand; peeling stops at the first node that is not an
            // infix expression.
            current = current.children().firstOrNull() ?: return null
        }
        return when (current.type()) {
            "simple_identifier" -> GradlePlugin(text(current).trim('`'), node.lineNumber())
            "call_expression" -> {
                val arg = valueArguments(current).firstOrNull()
                when (calleeName(current) ?: return null) {
                    "kotlin" -> stringValue(arg)?.let { "org.jetbrains.kotlin.$it" }?.let { GradlePlugin(it, node.lineNumber()) }
                    "id" -> stringValue(arg)?.let { GradlePlugin(it, node.lineNumber()) }
                    "alias" -> arg?.let {
                        // The alias keeps the argument text minus `libs.plugins.`:
                        // `alias(libs.plugins.kotlin.jvm)` gives `kotlin.jvm`.
                        GradlePlugin(
                            text(it).trim().removePrefix("libs.plugins."),
                            node.lineNumber(),
                            true,
                        )
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    private fun parseApplyPlugin(node: SyntaxNode): GradlePlugin? {
        if (node.type() != "call_expression" || calleeName(node) != "apply") return null
        // Only a named `plugin = "…"` argument counts, found by a `plugin` identifier child.
        // `apply(from = "…")` gives null.
        val pluginArg = valueArguments(node)
            .firstOrNull { arg -> arg.children().any { it.type() == "simple_identifier" && text(it) == "plugin" } }
            ?: return null
        val id = stringValue(pluginArg) ?: return null
        return GradlePlugin(id, node.lineNumber())
    }

    /**
     * Tasks declared by `node`: a delegate property
     * (`val name by tasks.registering { … }`) or a task call
     * (`task("name")` / `tasks.register("name")`).
     *
     * A name written as a string literal gives one task, configured by the
     * call's trailing block: `tasks.register("buildDeb") { … }` parses to a
     * single task named `buildDeb`.
     *
     * A collection-driven name (`listOf("a", "b").forEach { tasks.register(it) }`)
     * is read from the collection's literal elements (see [lambdaTaskNames]).
     */
    private fun parseTasks(node: SyntaxNode): List<RegisteredTask> =
        if (node.type() == "property_declaration") {
            val delegate = node.child("property_delegate")?.child("call_expression")
            val factory = delegate?.let { calleeName(it) }
            if (delegate != null && factory in setOf("tasks.registering", "tasks.creating")) {
                val name = node.child("variable_declaration")
                    ?.child("simple_identifier")
                    ?.let { text(it) }
                // The property name is the task name: `val buildDeb by tasks.registering` gives
                // `buildDeb`.
                if (name != null) listOf(buildTask(name, trailingLambdaStatements(delegate), node.lineNumber())) else listOf()
            } else {
                listOf()
            }
        } else if (node.type() == "call_expression") {
            val callee = calleeName(node)
            // Accepts `task(...)` or `tasks.X(...)` where X is in taskFactoryNames. For
            // `tasks.register` the part after the first dot is `register`.
            if (callee != null && (callee == "task" || (callee.substringBefore('.') == "tasks" && callee.substringAfter('.') in GradleScriptParser.taskFactoryNames))) {
                val arg = valueArguments(node).firstOrNull()
                // A string literal gives one name. A lone identifier argument such as `it` is
                // resolved through the enclosing collection lambda. Any other argument gives no
                // task.
                val names = arg?.let { literal ->
                    stringValue(literal)?.let { listOf(it) }
                        ?: literal.children().singleOrNull()?.takeIf { it.type() == "simple_identifier" }
                            ?.let { lambdaTaskNames(it, text(it)) }
                } ?: listOf()
                names.map { buildTask(it, trailingLambdaStatements(node), node.lineNumber()) }
            } else {
                listOf()
            }
        } else {
            listOf()
        }

    /**
     * Task names from `listOf("a", "b").forEach { tasks.register(it) }` (also
     * `onEach`, and `setOf` / `arrayOf` / `mutableListOf` / `sequenceOf`): the
     * elements of the collection whose lambda declares [name]. Empty when the
     * lambda can't be resolved or any element isn't a string literal.
     */
    private fun lambdaTaskNames(node: SyntaxNode, name: String): List<String> {
        fun SyntaxNode.declaresName(): Boolean { return when (type()) {
            "lambda_literal" -> (child("lambda_parameters")?.children() ?: return name == "it")
                .filter { it.type() == "variable_declaration" }
                .any { param -> param.child("simple_identifier")?.let { text(it) } == name }
            else -> false
        } }
        val lambda = node.ancestors().firstOrNull { it.declaresName() } ?: return emptyList()
        // Climbs lambda_literal → annotated_lambda → call_suffix → call and takes that call's
        // callee, which must be a navigation such as `listOf("a").forEach`.
        val each = lambda.parent()
            ?.takeIf { it.type() == "annotated_lambda" }?.parent()?.takeIf { it.type() == "call_suffix" }?.parent()
            ?.children()?.firstOrNull()?.takeIf { it.type() == "navigation_expression" } ?: return emptyList()
        val eachName = each.child("navigation_suffix")?.child("simple_identifier")?.let { text(it) }
        if (eachName == null || eachName !in eachNames) return emptyList()
        val builder = each.children().firstOrNull()?.takeIf { it.type() == "call_expression" } ?: return emptyList()
        val builderName = calleeName(builder)
        if (builderName == null || builderName !in collectionBuilderNames) return emptyList()
        // All elements must be string literals; otherwise no names are returned.
        val elements = valueArguments(builder)
            .filter { it.type() == "value_argument" }
            .map { stringValue(it) }
        // All or nothing: `listOf("a", x)` gives an empty list, not just `a`, because one element
        // is not a plain string literal.
        return elements.takeIf { it.all { element -> element != null } }?.filterNotNull() ?: emptyList()
    }

    /** A task with its line and the `group` / `description` assigned in its body. */
    private fun buildTask(name: String, body: List<SyntaxNode>, line: Int): RegisteredTask {
        val assignments = body.filter { it.type() == "assignment" }
        val props = assignments.associate {
            // `associate` keeps the last value per key, so a repeated `group = ...` takes the
            // later one. An assignment without an assignable left side is keyed as an empty
            // string. A value that is not a plain string, such as an interpolated one, maps to
            // null.
            val key = it.child("directly_assignable_expression")?.let { lhs -> text(lhs) } ?: ""
            key to stringValue(it.children().lastOrNull())
        }
        return RegisteredTask(
            name = name,
            group = props["group"],
            description = props["description"],
            line = line,
        )
    }

    /**
     * Project dependencies (`project(":x")` calls and `projects.…` accessors)
     * declared in the script's `dependencies` blocks outside `buildscript`.
     * Entries of a block whose enclosing names contain "test" are marked as
     * test dependencies.
     */
    private fun parseProjectDependencies(): List<GradleProjectDep> = tree.root().childSequence()
        .filter { node ->
            node.type() == "call_expression" &&
                calleeName(node).let { it == "dependencies" || it?.endsWith(".dependencies") == true }
        }
        // These declare the build's own classpath, not project dependencies:
        // `buildscript { dependencies { classpath(...) } }`
        .filter { dep -> declaredNames(dep).none { it == "buildscript" } }
        .flatMap { dependencies ->
            val blockNames = declaredNames(dependencies) +
                listOfNotNull(calleeName(dependencies))
            // This is a case-insensitive substring match, so any enclosing name such as
            // `integrationTest`, or a dotted dependencies callee containing "test", marks every
            // entry as a test dependency.
            val isTest = blockNames.any { it.contains("test", ignoreCase = true) }
            trailingLambdaStatements(dependencies)
                .asSequence()
                .filter { it.type() == "call_expression" }
                .flatMap { parseDependencyBlock(it, isTest) }
        }
        .toList()

    private fun parseDependencyBlock(block: SyntaxNode, isTest: Boolean): List<GradleProjectDep> {
        // The configuration: the callee of `implementation(...)`, or the string
        // of `"implementation"(...)`.
        val first = block.children().firstOrNull() ?: return listOf()
        // `"implementation"(project(":a"))` takes its configuration from the string; any other
        // call uses its callee. A non-plain string gives no entries.
        val configuration = (if (first.type() == "string_literal") stringValue(first) else calleeName(block))
            ?: return listOf()
        val blockText = text(block).trim()
        // The outermost navigation is taken, so `projects.foo.bar` gives one entry and no extra
        // one for `projects.foo`. A `project("x")` call without a leading colon still gives an
        // entry, with a null path.
        return valueArguments(block).flatMap { arg ->
            // Every project target found in an argument yields one entry; all of
            // them carry the whole call's text.
            arg.childSequence()
                .mapNotNull { child ->
                    when {
                        // inline `project(":path")`
                        child.type() == "call_expression" && calleeName(child) == "project" ->
                            GradleProjectDep(
                                configuration = configuration,
                                line = child.lineNumber(),
                                raw = blockText,
                                path = stringValue(valueArguments(child).firstOrNull())
                                    ?.takeIf { it.startsWith(":") },
                                test = isTest,
                            )
                        // accessor expression: `projects.foo.bar`
                        child.type() == "navigation_expression" &&
                            child.parent()?.type() != "navigation_expression" &&
                            text(child).startsWith("projects.") -> {
                            // the accessor as written, without whitespace
                            val written = text(child).filterNot { it.isWhitespace() }
                            GradleProjectDep(
                                configuration = configuration,
                                line = child.lineNumber(),
                                raw = blockText,
                                accessor = written,
                                test = isTest,
                            )
                        }
                        else -> null
                    }
                }
        }
    }

    /** Names of the calls and properties enclosing [node]. */
    private fun declaredNames(node: SyntaxNode): List<String> =
        node.ancestors().mapNotNull { declaredName(it) }.toList()

    private fun declaredName(node: SyntaxNode): String? = when (node.type()) {
        // `eachTest { … }`, `create("name") { … }`, …
        "call_expression" -> calleeName(node)
        // `val name = …` → `name`
        "property_declaration" ->
            node.childSequence().firstOrNull { it.type() == "simple_identifier" }?.let { text(it) }
        else -> null
    }

    private companion object {
        /** Named-container lookups, e.g. `getByName("debug")`. */
        private val containerLookupNames = setOf("getByName", "named", "maybeCreate")

        /** Calls that create or look up a named container element. */
        private val containerElementCalls = setOf("create", "register", "maybeCreate", "getByName", "named")

        private val eachNames = setOf("forEach", "onEach")

        private val collectionBuilderNames = setOf("listOf", "setOf", "arrayOf", "mutableListOf", "sequenceOf")
    }
}
