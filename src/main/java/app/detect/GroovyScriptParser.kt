/*
 * Turns the syntax tree of a Groovy Gradle build script into a GradleScript record holding
 * plugins, subprojects and allprojects plugins, project-to-project dependencies, main class and
 * packaging lines, dependencies, tasks and Android settings. parse takes the root's direct
 * statement nodes once and hands them to small extractors. Each extractor matches node types such
 * as "unit", "func", "arg_block", "block" and "string", and returns null or an empty list when a
 * shape does not fit, so unmatched syntax is skipped. nameOf, blockNameOf and getCommands give all
 * extractors the same idea of what a statement and a block are named. The only state is the tree
 * given to the constructor, whose text is read through model.text.
 */
package app.detect

import com.altatix.projectmodel.gradle.GradleAndroid
import com.altatix.projectmodel.gradle.GradleDependency
import com.altatix.projectmodel.gradle.GradlePlugin
import com.altatix.projectmodel.gradle.GradleProjectDep
import com.altatix.projectmodel.gradle.GradleScript
import com.altatix.projectmodel.gradle.RegisteredTask

/**
 * Parses a Gradle build script into a [GradleScript] using its syntax tree.
 */
internal class GroovyScriptParser(private val model: SyntaxTree) {

    fun parse(): GradleScript {
        // Only direct children of the root count as top-level statements; nested statements are
        // reached through getCommands.
        val blockCalls = model.root.children.orEmpty().filter { it.type in blockCallNames }

        // Each entry of a plugins block is parsed on its own, and parsePlugin drops entries ending
        // in "apply false".
        val pluginsFromBlocks = blockCalls
            .filter { blockNameOf(it) == "plugins" }
            .flatMap { getCommands(it) }
            .mapNotNull { parsePlugin(it) }
        // parseApplyPlugin returns null for anything that is not an apply statement, so all
        // top-level statements can be passed in.
        val applyPlugins = blockCalls.mapNotNull { parseApplyPlugin(it) }
        val plugins = pluginsFromBlocks + applyPlugins

        // Collects plugins inside a named wrapper block, either from a nested plugins block or
        // from direct apply statements.
        fun gradlePlugins(name: String): List<GradlePlugin> {
            return blockCalls.filter { blockNameOf(it) == name }
                .flatMap { getCommands(it) }
                .flatMap { command ->
                    if (blockNameOf(command) == "plugins") {
                        getCommands(command).mapNotNull { parsePlugin(it) }
                    } else {
                        listOfNotNull(parseApplyPlugin(command))
                    }
                }
        }

        // Tasks
        val projectSet = blockCalls
            .filter { blockNameOf(it) in GradleScriptParser.projectContainers }
            .toSet()
        // Statements at any depth count, except those under a top-level block named in
        // GradleScriptParser.projectContainers, so tasks declared for other projects are left out.
        val tasks = model.root.descendants
            .filter { it.type in blockCallNames && it.ancestors().none { child -> child in projectSet } }
            .flatMap { parseTasks(it) }
            .toList()
        // App
        val application = blockCalls.firstOrNull { blockNameOf(it) == "application" }

        // Only the line of the application block is kept, or null when there is none.
        val applicationPlugin = application?.line
        // Looks first for an identifier listed in GradleScriptParser.mainClassProperties inside
        // the application block, then for a top-level statement without a block whose first child
        // has such a name; only the line is reported.
        val mainClass =
            (
                application?.descendants?.firstOrNull {
                    it.type == "identifier" && textOf(it) in GradleScriptParser.mainClassProperties
                }
                )?.line
                ?: blockCalls.firstOrNull {
                    it.findChild("block") == null &&
                        nameOf(it.children?.firstOrNull()) in GradleScriptParser.mainClassProperties
                }?.line

        // The first nativeDistributions identifier anywhere in the tree gives the packaging line.
        val packaging = model.root.descendants.firstOrNull {
            it.type == "identifier" && textOf(it) == "nativeDistributions"
        }?.line

        // GradleDependencyExtractor may return null for an entry, which removes it from the list.
        val deps = blockCalls.filter { blockNameOf(it) == "dependencies" }
            .flatMap { getCommands(it) }
            .mapNotNull { GradleDependencyExtractor.parseUnitDependency(model, it) }
        // These are dependencies blocks exactly one level inside the project container blocks.
        val subDependencies: List<GradleDependency> = projectSet
            .flatMap { getCommands(it) }
            .filter { blockNameOf(it) == "dependencies" }
            .flatMap { getCommands(it) }
            .mapNotNull { GradleDependencyExtractor.parseUnitDependency(model, it) }

        // distinctBy keeps the first task seen for each name.
        return GradleScript(
            plugins,
            gradlePlugins("subprojects"),
            gradlePlugins("allprojects"),
            projectsDependencies(),
            mainClass,
            packaging,
            applicationPlugin,
            dependencies = deps,
            childDependencies = subDependencies,
            tasks = tasks.distinctBy { it.name },
            android = parseAndroid(blockCalls.filter { blockNameOf(it) == "android" })
        )
    }

    private fun textOf(node: SyntaxNode) = model.text(node)

    /**
     * Only "unit" nodes have a name: their own identifier child, or else the identifier inside
     * their "func" child, as in a call. Null or any other type gives null.
     */
    private fun nameOf(node: SyntaxNode?): String? {
        if (node?.type != "unit") return null
        return node.findChild("identifier")?.let { textOf(it) }
            ?: node.findChild("func")?.findChild("identifier")?.let { textOf(it) }
    }

    /**
     * The block's name is the name of the first child inside its "block" child.
     */
    private fun blockNameOf(node: SyntaxNode): String? {
        return nameOf(node.findChild("block")?.children?.firstOrNull())
    }

    /**
     * Returns an empty list when the node has no "block" child.
     */
    private fun getCommands(node: SyntaxNode): List<SyntaxNode> {
        return node.findChild("block")
            ?.children
            .orEmpty()
            .filter { it.type in blockCallNames }
    }

    /**
     * Reads the first "string" child and strips one character from each end. For example, text
     * "debug" with quotes gives debug. Text shorter than two characters or containing '$' gives
     * null, so interpolated strings are never reported.
     */
    private fun getStringLiteral(node: SyntaxNode?): String? {
        val literal = node?.childSequence()?.firstOrNull { it.type == "string" } ?: return null
        val text = textOf(literal).trim()
        if (text.length < 2 || '$' in text) return null
        return text.substring(1, text.length - 1)
    }

    // android { namespace / applicationId / debug build type / productFlavors }
    private fun parseAndroid(blocks: List<SyntaxNode>): GradleAndroid? {
        // A script without an android block gives null rather than an empty GradleAndroid.
        if (blocks.isEmpty()) return null
        // All descendants of all android blocks are flattened, so the first match across every
        // block wins.
        val nodes = blocks.flatMap { it.descendants.toList() }

        val namespace = nodes.firstNotNullOfOrNull { findStringArg(it, "namespace") }
        val applicationId = nodes.firstNotNullOfOrNull { findStringArg(it, "applicationId") }

        // Keeps statements nested under a buildTypes block that are named debug, or are a lookup
        // call such as getByName("debug") whose string argument is debug.
        val debugBuildTypes = nodes.filter {
            it.type in blockCallNames && it.ancestors().any { child ->
                child.type in blockCallNames && blockNameOf(child) == "buildTypes"
            }
        }.filter { buildTypes ->
            val name = blockNameOf(buildTypes)
            if (name in lookupNames) {
                val argument = buildTypes.findChild("block")?.children?.firstOrNull()
                    ?.findChild("func")?.findChild("arg_block")
                getStringLiteral(argument) == "debug"
            } else name == "debug"
        }
        // The suffix is the first applicationIdSuffix assignment found directly inside a matching
        // debug block.
        val debug = debugBuildTypes.flatMap { getCommands(it) }
            .firstNotNullOfOrNull { findStringArg(it, "applicationIdSuffix") }

        // For productFlavors only the line of its first identifier is reported.
        val flavorsLine = nodes.firstOrNull { it.type == "identifier" && textOf(it) == "productFlavors" }?.line
        // Each statement in a productFlavors block yields a flavor. create("free") { } or a lookup
        // call gives free, and paid { } gives paid. Calls whose argument is not a plain literal
        // are dropped, and duplicates are removed.
        val flavors = nodes.filter {
            it.type in blockCallNames && blockNameOf(it) == "productFlavors"
        }
            .flatMap { getCommands(it) }
            .mapNotNull {
                val name = blockNameOf(it) ?: return@mapNotNull null
                when (name in registrationNames) {
                    true -> getStringLiteral(
                        it.findChild("block")?.children?.firstOrNull()
                            ?.findChild("func")?.findChild("arg_block")
                    )

                    false -> name
                }
            }
            .distinct()

        return GradleAndroid(
            namespace = namespace,
            applicationId = applicationId,
            debugSuffix = debug,
            productFlavors = flavorsLine,
            flavors = flavors
        )
    }

    /**
     * Matches only a statement without a block whose first child is named name, and returns the
     * first string literal after it.
     */
    private fun findStringArg(node: SyntaxNode, name: String): String? {
        if (node.type !in blockCallNames) return null
        if (node.findChild("block") != null) return null
        if (nameOf(node.children?.firstOrNull()) != name) return null
        return getStringLiteral(node.children.orEmpty().drop(1).firstOrNull { it.type == "string" })
    }

    private fun parsePlugin(node: SyntaxNode): GradlePlugin? {
        val commands = node.children.orEmpty()
        val first = commands.firstOrNull() ?: return null
        // Any entry that contains an apply name and whose last child's text is false is skipped.
        if (commands.any { nameOf(it) == "apply" } && textOf(commands.last()).trim() == "false") return null
        val func = first.findChild("func")
        // The id comes from the call's arg_block for id("x"), or from the second child for id "x".
        if (nameOf(first) == "id") {
            val idArg = if (func != null) {
                func.findChild("arg_block") ?: commands.getOrNull(1)
            } else {
                commands.getOrNull(1)
            }
            return getStringLiteral(idArg)?.let { GradlePlugin(it, node.line) }
        }

        // The alias id is the argument's raw text without its parentheses and without the
        // libs.plugins. prefix, so alias(libs.plugins.kotlin.jvm) gives kotlin.jvm.
        if (nameOf(first) == "alias") {
            val argument = func?.findChild("arg_block") ?: return null
            val id = textOf(argument).trim().removeSurrounding("(", ")")
                .removePrefix("libs.plugins.")
            return GradlePlugin(id, node.line, alias = true)
        }

        // A bare name such as java counts only as the sole child and only when it is not a call.
        val name = nameOf(first) ?: return null
        return if (commands.size == 1 && func == null) GradlePlugin(name, node.line) else null
    }

    // apply(plugin = "com.gradle.plugin-publish") & old style
    private fun parseApplyPlugin(node: SyntaxNode): GradlePlugin? {
        // Handles apply(plugin = "x"), whose first argument must be named plugin, and the old
        // apply plugin: 'x' form, whose first two names must be apply and plugin.
        val first = node.children?.firstOrNull() ?: return null
        val func = first.findChild("func")
        if (func != null && nameOf(first) == "apply") {
            val args = func.findChild("arg_block")?.children.orEmpty()
            if (nameOf(args.firstOrNull()) != "plugin") return null
            return getStringLiteral(args.firstOrNull { it.type == "string" })?.let { GradlePlugin(it, node.line) }
        }
        val names = node.children.orEmpty().mapNotNull { nameOf(it) }
        if (names.take(2) != listOf("apply", "plugin")) return null
        return getStringLiteral(node.children.orEmpty().firstOrNull { it.type == "string" })?.let { GradlePlugin(it, node.line) }
    }

    private fun parseTasks(node: SyntaxNode): List<RegisteredTask> {
        val block = node.findChild("block")
        val command = node.children?.firstOrNull()?.takeIf { it.type == "unit" }
        // The task foo { } form takes the name from the first unit inside the block, or else from
        // the statement's second child.
        val names = if (command != null && command.findChild("func") == null && nameOf(command) == "task") {
            listOfNotNull(nameOf(block?.children?.firstOrNull()) ?: nameOf(node.children?.getOrNull(1)))
        } else taskNames(node, block, command)
        // Every statement in the task body maps its first child's name to its first string
        // literal. Later keys overwrite earlier ones, and only group and description are used.
        val configuration = block?.children.orEmpty()
            .filter { it.type in blockCallNames }
            .mapNotNull { config ->
                val key = nameOf(config.children?.firstOrNull()) ?: return@mapNotNull null
                key to getStringLiteral(config.children.orEmpty().drop(1).firstOrNull { it.type == "string" })
            }
            .toMap()
        // Each name yields one RegisteredTask, and all of them share the statement's line and
        // configuration.
        return names.map { RegisteredTask(it, configuration["group"], configuration["description"], node.line) }
    }

    private fun taskNames(node: SyntaxNode, block: SyntaxNode?, command: SyntaxNode?): List<String> {
        // The expression is the first unit inside the block, or else the statement's leading unit.
        val expression = block?.children?.firstOrNull()?.takeIf { it.type == "unit" } ?: command ?: return emptyList()
        val func = expression.findChild("func")
        val function = func?.findChild("identifier")?.let { textOf(it) }
        val receiver = expression.findChild("identifier")?.let { textOf(it) }
        // Passes for tasks.<factory>(...) with a factory from GradleScriptParser.taskFactoryNames,
        // or for task(...) with no receiver; everything else yields nothing.
        if (receiver != "tasks" || function !in GradleScriptParser.taskFactoryNames) {
            if (receiver != null || function != "task") return emptyList()
        }
        val argument = func?.findChild("arg_block")?.children?.firstOrNull() ?: return emptyList()
        // A string argument gives its own name. A bare identifier is resolved as a loop variable
        // through listArguments. A call or any other node gives nothing.
        return when (argument.type) {
            "string" -> listOfNotNull(getStringLiteral(argument))
            "unit" -> {
                if (argument.findChild("func") != null) emptyList()
                else {
                    val receiverName = argument.findChild("identifier")?.let { textOf(it) }
                    receiverName?.let { listArguments(node, it) } ?: emptyList()
                }
            }

            else -> emptyList()
        }
    }

    private fun listArguments(node: SyntaxNode, name: String): List<String> {
        // Uses the nearest enclosing block that starts with a list literal, and only when that
        // list is iterated with each or forEach.
        val list = node.ancestors().firstOrNull { it.type == "block" && it.children?.firstOrNull()?.type == "list" }
            ?: return emptyList()
        val operation = list.children.orEmpty().drop(1)
        if (operation.none { textOf(it).trim().trimStart('.') in iterationNames }) return emptyList()
        // For a name other than it, a matching "name ->" lambda parameter must appear inside the
        // list's block. For example, ["a", "b"].each { n -> tasks.register(n) } gives a and b.
        if (name != "it") {
            val lambda = list.descendants.any {
                it.type in blockCallNames &&
                    nameOf(it.children?.firstOrNull()) == name &&
                    it.children?.getOrNull(1)?.let { child -> child.type == "operators" && textOf(child).trim() == "->" } == true
            }
            if (!lambda) return emptyList()
        }
        val values = list.children.orEmpty()
            .first().children.orEmpty()
            .filter { it.type != "arg_spliter" }
            .map { if (it.type == "string") getStringLiteral(it) else null }
        // A single element that is not a plain string literal rejects the whole list.
        if (values.any { it == null }) return emptyList()
        return values.filterNotNull()
    }

    // build.gradle can declare cross-project relations
    private fun projectsDependencies(): List<GradleProjectDep> {
        // Every dependencies block at any depth counts, except those inside a buildscript block.
        return model.root.descendants.filter {
            it.type in blockCallNames && blockNameOf(it) == "dependencies" &&
                it.ancestors().none { child -> child.type in blockCallNames && blockNameOf(child) == "buildscript" }
        }
            .flatMap { owner ->
                val hasTest = owner.ancestors().any {
                    // Any enclosing block whose name contains "test", in any case, marks every
                    // dependency in this owner as having test fixtures.
                    it.type in blockCallNames && blockNameOf(it)?.contains("test", ignoreCase = true) == true
                }
                // hasTest is worked out once per dependencies block and passed to every entry in
                // it.
                getCommands(owner).asSequence().flatMap { project -> projectDeps(project, hasTest) }
            }.toList()
    }

    private fun projectDeps(container: SyntaxNode, hasTest: Boolean): List<GradleProjectDep> {
        // An entry whose first child has no name yields nothing. raw keeps the whole entry's text
        // for each match.
        val configuration = nameOf(container.children?.firstOrNull()) ?: return emptyList()
        val raw = textOf(container).trim()
        return container.descendants.mapNotNull { descendant ->
            if (descendant.type == "func" &&
                descendant.findChild("identifier")?.let { textOf(it) } == "project"
            ) {
                // The path is kept only when it starts with ':'. Otherwise the dependency is still
                // reported, with a null path.
                val path = getStringLiteral(descendant.findChild("arg_block"))?.takeIf { it.startsWith(":") }
                return@mapNotNull GradleProjectDep(configuration, descendant.line, raw, path = path, test = hasTest)
            }
            // Matching only units whose parent is not a unit takes the outermost unit of an
            // accessor chain such as projects.core.api, not the units nested in it.
            if (descendant.type == "unit" && descendant.parent?.type != "unit") {
                val text = textOf(descendant).trim()
                if (text.startsWith("projects.")) {
                    return@mapNotNull GradleProjectDep(configuration, descendant.line, raw, accessor = text, test = hasTest)
                }
            }
            null
        }.toList()
    }

    companion object {
        /**
         * These node types are treated as statements throughout the parser.
         */
        private val blockCallNames = setOf("command", "end_command")
        private val lookupNames = setOf("getByName", "named", "maybeCreate")
        /**
         * Lookup calls are included so that flavors addressed by getByName or named also yield
         * their string argument.
         */
        private val registrationNames = setOf("create", "register") + lookupNames
        private val iterationNames = setOf("each", "forEach")
    }
}
