package com.altatix.projectmodel.python.django

import app.detect.ModulePathResolver
import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * Resolves Python identifiers to the file and position where they are defined. Resolution is
 * purely syntactic: names are followed through `import …` and `from … import …` statements
 * across files.
 */
class PythonDefinitions(
    private val modules: ModulePathResolver,
    private val read: (String) -> String?,
) {

    /** A name brought into scope by an import: either a module, or a member of one. */
    private sealed interface Bound {
        data class Module(val file: String) : Bound
        data class Member(val module: String, val name: String) : Bound
    }

    private val treeCache = HashMap<String, SyntaxTree?>()

    /**
     * Kotlin's getOrPut treats a stored null as absent, so a file that can't be read or parsed is
     * tried again on every call. A parse failure gives null rather than throwing.
     */
    fun loadTree(file: String): SyntaxTree? = treeCache.getOrPut(file) {
        read(file)?.let { runCatching { SyntaxParser.parse("python", it) }.getOrNull() }
    }

    /**
     * Resolves [dotted] (e.g. `useBar`, `Foo`, `mod.Foo`, `pkg.mod.useBar`) as written in [file]
     * to where it is defined, or null when it cannot be found.
     */
    fun findDefinition(file: String, dotted: String): PythonDefinition? {
        // Empty segments are dropped, so `mod..Foo` reads as `mod.Foo` and a blank string gives
        // null.
        val path = dotted.split('.').map { it.trim() }.filter { it.isNotEmpty() }
        if (path.isEmpty()) return null
        val tree = loadTree(file) ?: return null

        // A same-file definition wins for an unqualified name.
        if (path.size == 1) findTopLevelDefinition(file, tree, path[0])?.let { return it }

        // Otherwise resolve the head through the file's imports and walk any remaining parts.
        val bound = findImportBinding(file, tree, path[0]) ?: return null
        // For a member, later parts are not walked, so the result is the member's own definition.
        return when (bound) {
            is Bound.Member -> findInModule(bound.module, bound.name, 0)
            is Bound.Module -> findByPath(bound.file, path.drop(1))
        }
    }

    /**
     * Maps a dotted import path in [file] to a project module, or null when it is not found.
     *
     * A leading-dot path (`.core`, `..core`, `.`) is relative to [file]'s package, the number of
     * dots giving the level; any other path is resolved absolutely.
     */
    fun resolveModuleName(file: String, moduleName: String): String? = when {
        // `..core` gives level 2 and name `core`. `.` gives level 1 and an empty name.
        !moduleName.startsWith(".") -> modules.resolveModule(moduleName)
        else -> moduleName.takeWhile { it == '.' }.length.let { modules.resolveRelativeImport(file, it, moduleName.drop(it)) }
    }

    /**
     * Looks for [alias] in [file]'s import statements and returns what it binds to: a module, or
     * a member of one.
     */
    private fun findImportBinding(file: String, tree: SyntaxTree, alias: String): Bound? {
        // Only top-level statements are scanned, so imports nested in functions or blocks are not
        // seen. The first matching import in file order wins.
        for (stmt in tree.rootNode().children()) {
            when (stmt.type()) {
                "import_from_statement" -> {
                    // Whitespace is dropped so the text forms one dotted name.
                    val moduleName = stmt.childByFieldName("module_name")?.let(tree::text)?.filterNot(Char::isWhitespace)
                        ?: continue
                    // The names this import binds.
                    val direct = stmt.childrenByFieldName("name")
                    for (wrapper in direct) {
                        val real = (if (wrapper.type() == "aliased_import") wrapper.childByFieldName("name") else wrapper) ?: continue
                        val realName = tree.text(real) ?: continue
                        val boundName = if (wrapper.type() == "aliased_import") wrapper.childByFieldName("alias")?.let(tree::text) else realName
                        if (boundName != alias) continue

                        // Prefer the submodule reading `from <package> import <name>`; fall back
                        // to member extraction (`from foo import Bar`) when it isn't a module file.
                        val asMember = resolveModuleName(file, moduleName)
                        // Relative bases like `.` or `..` already end in a dot. `from . import x`
                        // gives `.x`; an extra dot would raise the level.
                        val asSubModule = resolveModuleName(
                            file,
                            if (moduleName.endsWith('.')) "$moduleName$realName" else "$moduleName.$realName",
                        )
                        // A submodule of the same name wins over a member of the package.
                        if (asSubModule != null) return Bound.Module(asSubModule)
                        return asMember?.let { Bound.Member(it, realName) }
                    }
                }
                "import_statement" -> {
                    for (wrapper in stmt.childrenByFieldName("name")) {
                        val real = (if (wrapper.type() == "aliased_import") wrapper.childByFieldName("name") else wrapper) ?: continue
                        val full = tree.text(real) ?: continue
                        val boundName = if (wrapper.type() == "aliased_import") wrapper.childByFieldName("alias")?.let(tree::text) else null
                        if (boundName == alias) {
                            return modules.resolveModule(full)?.let { Bound.Module(it) }
                        }
                        // Without an alias, `import foo.bar` binds only the top-level `foo`.
                        if (boundName == null && full.substringBefore('.') == alias) {
                            // The head is kept as a dotted module name, not a file path.
                            // findByPath resolves it later because it does not end in `.py`.
                            return Bound.Module(full.substringBefore('.'))
                        }
                    }
                }
            }
        }
        return null
    }

    /** Walks [parts] starting inside the module at [file]. */
    private fun findByPath(file: String, parts: List<String>): PythonDefinition? {
        // A bare module reference (`import mod`, then `mod`) has no definition and gives null.
        if (parts.isEmpty()) return null
        if (!file.endsWith(".py")) {
            // [file] is a dotted module name: descend into a submodule, then a top-level name.
            for (split in parts.size - 1 downTo 0) {
                // Longest submodule prefix first. For head `foo` and parts `[a, b, C]`, try `C` in
                // `foo.a.b`, then `b` in `foo.a`, then `a` in `foo` itself.
                val module = modules.resolveModule((listOf(file) + parts.take(split)).joinToString(".")) ?: continue
                return findInModule(module, parts[split], 0)
            }
            return null
        }
        if (parts.size == 1) return findInModule(file, parts[0], 0)
        // `pkg/mod/__init__.py` and `pkg/mod.py` both become `pkg/mod`, so the next module is
        // `pkg.mod.<part>`.
        val pkgDir = file.removeSuffix("/__init__.py").removeSuffix(".py")
        val nextModule = modules.resolveModule(pkgDir.replace('/', '.') + "." + parts[0]) ?: return null
        return findByPath(nextModule, parts.drop(1))
    }

    /**
     * Finds [name] defined or re-exported in [file], following re-exports up to a small fixed
     * depth so a chain that loops back to itself still terminates.
     */
    private fun findInModule(file: String, name: String, depth: Int): PythonDefinition? {
        val tree = loadTree(file) ?: return null
        findTopLevelDefinition(file, tree, name)?.let { return it }
        // Depth runs 0 to 3, so at most three re-export hops are followed. A cycle stops there.
        if (depth >= 3) return null
        // A name imported into `file` as a member of another module is followed there.
        val binding = findImportBinding(file, tree, name)
        // Only member bindings are followed. A name bound to a module is not a definition.
        return if (binding is Bound.Member) findInModule(binding.module, binding.name, depth + 1) else null
    }

    /** Finds a function/class whose name is [name], direct or wrapped in a decorator. */
    private fun findTopLevelDefinition(file: String, tree: SyntaxTree, name: String): PythonDefinition? {
        for (stmt in tree.rootNode().children()) {
            // Decorated definitions are reported at the inner `def`/`class` node, not at the
            // decorator.
            val definition = if (stmt.type() == "decorated_definition") stmt.childByFieldName("definition") else stmt
            val body = definition?.takeIf { it.type() == "function_definition" || it.type() == "class_definition" } ?: continue
            val defName = body.childByFieldName("name")?.let(tree::text)
            if (defName == name) {
                return buildDefinition(file, body, name)
            }
        }
        return null
    }

    /** Builds a definition reported at the position of its `def`/`class` node. */
    private fun buildDefinition(file: String, node: SyntaxNode, name: String): PythonDefinition = PythonDefinition(
        file,
        node.startLine(),
        node.endLine(),
        name,
        if (node.type() == "class_definition") "class" else "function",
    )
}
