/*
 * Parses Python source and walks its syntax tree to find pytest fixture definitions and the places
 * that request fixtures, returning them as a PytestModule, or to find the parameter-list slot
 * under a cursor offset. Both public entry points first check that the python grammar is
 * registered and parse the text, yielding null on either failure. collectImports always runs over
 * the whole tree first, so decorator matching knows which local names and module aliases stand for
 * pytest's fixture. collectDefinitions then walks top-level statements, descending only into
 * top-level classes, and appends into two shared mutable lists, leaving out parametrize names from
 * parameter requests.
 */
package app.detect

import com.altatix.projectmodel.python.pytest.FixtureImports
import com.altatix.projectmodel.python.pytest.FixtureRequest
import com.altatix.projectmodel.python.pytest.FixtureSlot
import com.altatix.projectmodel.python.pytest.PytestFixture
import com.altatix.projectmodel.python.pytest.PytestModule
import java.nio.file.Path

/**
 * Scans a Python file's syntax tree for pytest fixture definitions and
 * fixture consumers (function parameters and `usefixtures` strings).
 * Names declared by `parametrize` are not treated as fixture requests.
 */
object PytestFixtureScanner {

    /**
     * Modules whose `.fixture` attribute counts as the fixture decorator, and whose `import ...
     * as` aliases are recorded.
     */
    private val pytestModuleNames = setOf("pytest", "pytest_asyncio")
    /**
     * `_pytest.fixtures` is accepted only as the source of a `from ... import`, never as an
     * aliased module.
     */
    private val pytestFixtureModules = pytestModuleNames + "_pytest.fixtures"

    /** Receiver parameter names of methods and class methods. */
    private val implicitArgumentNames = setOf("self", "cls")

    /**
     * Returns null when the python grammar is missing or the parser throws, because runCatching
     * turns any exception into null.
     */
    fun parseModule(path: Path, text: String): PytestModule? {
        if (LanguageRegistry.missingLanguages(listOf("python")).isNotEmpty()) return null
        val tree = runCatching { SyntaxParser.parse("python", text) }.getOrNull() ?: return null
        return buildModule(path, tree)
    }

    /** The parse-tree half of [parseModule]. */
    fun buildModule(path: Path, tree: SyntaxTree): PytestModule {
        val fixtures = mutableListOf<PytestFixture>()
        val requests = mutableListOf<FixtureRequest>()
        // Imports come from every descendant before the walk, so an import written below a fixture
        // still affects matching.
        val imports = collectImports(tree)
        // Only direct children of the root are visited, with no class scope and no inherited
        // parametrize names; functions nested in functions are not examined.
        tree.root().children().forEach { node ->
            collectDefinitions(tree, imports, path, fixtures, requests, node, null, emptySet())
        }
        return PytestModule(fixtures, requests)
    }

    /**
     * Returns the fixture slot (function parameter list) at [offset] in [text], or null.
     */
    fun findFixtureSlot(text: String, offset: Int): FixtureSlot? {
        if (LanguageRegistry.missingLanguages(listOf("python")).isNotEmpty()) return null
        val tree = runCatching { SyntaxParser.parse("python", text) }.getOrNull() ?: return null
        // The search starts at the top-level statements with no enclosing class.
        return findSlotAt(offset, tree, collectImports(tree), tree.root().children(), null)
    }

    // ----- fixture definitions ----------------------------------------

    private fun collectDefinitions(
        tree: SyntaxTree,
        imports: FixtureImports,
        path: Path,
        fixtures: MutableList<PytestFixture>,
        requests: MutableList<FixtureRequest>,
        node: SyntaxNode,
        scope: String?,
        inheritedParams: Set<String>,
    ) {
        val decorators: List<SyntaxNode>
        val definition: SyntaxNode
        // Unwrapping decorated_definition lets decorated and plain defs share one path; a wrapper
        // without a definition field contributes nothing.
        if (node.type() == "decorated_definition") {
            definition = node.childByField("definition") ?: return
            decorators = node.children().filter { it.type() == "decorator" }
        } else {
            definition = node
            decorators = emptyList()
        }
        when (definition.type()) {
            "function_definition" ->
                collectFunctionFixtures(
                    tree, imports, path, fixtures, requests,
                    definition, decorators, scope, inheritedParams,
                )
            "class_definition" -> if (scope == null) {
                // Only top-level classes are entered, so a class inside a class is skipped; the
                // class name becomes the scope of every fixture and request found in its body,
                // including the class's own usefixtures.
                val className = definition.childByField("name")?.let(tree::text)
                for (deco in decorators) addUsefixtureRequests(tree, deco, className, requests)
                // Class-level parametrize names flow down to methods, so with
                // `@pytest.mark.parametrize("x", ...)` on the class, `def test_a(self, x)` does
                // not report x.
                val classParams = decorators.flatMap { parametrizeArgNames(tree, it) }.toSet()
                definition.childByField("body")?.children()?.forEach { child ->
                    collectDefinitions(
                        tree, imports, path, fixtures, requests,
                        child, className, classParams,
                    )
                }
            }
        }
    }

    private fun collectFunctionFixtures(
        tree: SyntaxTree,
        imports: FixtureImports,
        path: Path,
        fixtures: MutableList<PytestFixture>,
        requests: MutableList<FixtureRequest>,
        func: SyntaxNode,
        decorators: List<SyntaxNode>,
        scope: String?,
        inheritedParams: Set<String>,
    ) {
        // A function with no name field is dropped entirely, usefixtures included.
        val funcName = func.childByField("name")?.let(tree::text) ?: return

        var fixture: PytestFixture? = null
        // The first decorator that matches the fixture pattern wins; the callee half of the pair
        // is not needed here.
        decorators.firstNotNullOfOrNull { matchFixtureDecorator(tree, it, imports) }?.let { (deco, callee) ->
            var defName = func.childByField("name")!!
            var fixtureName = funcName
            // Only the call form can carry `name=`: `@pytest.fixture(name="db") def make_db()`
            // records fixture `db` with offsets on the string content, while funcName stays
            // make_db; a non-literal or interpolated name keeps the function name.
            if (deco.type() == "call") {
                val nameArg = findKeywordArgValue(tree, deco, "name")
                val nameStr = nameArg?.let(::stringLiteralContent)
                if (nameStr != null) {
                    defName = nameStr
                    fixtureName = tree.text(nameStr)
                }
            }
            // Kept in a local as well so the parameter requests below can point at the fixture
            // that makes them.
            fixture = PytestFixture(
                fixtureName, path, defName.startOffset(), defName.endOffset(),
                scope, funcName,
            ).also(fixtures::add)
        }
        // usefixtures are recorded for every named function, before the early return below.
        for (deco in decorators) addUsefixtureRequests(tree, deco, scope, requests)

        // Only fixtures and test functions request fixtures through their parameters.
        if (fixture == null && !funcName.startsWith("test")) return
        val paramNames = decorators.flatMap { parametrizeArgNames(tree, it) }
        // Names from the class and from this function's own parametrize decorators are both
        // excluded.
        val known = inheritedParams + paramNames.toSet()
        val params = func.childByField("parameters")?.children() ?: emptyList()
        for ((index, param) in params.withIndex()) {
            // Only bare and annotated names count; any other parameter node type is skipped.
            val ident = when (param.type()) {
                "identifier" -> param
                "typed_parameter" -> param.children().firstOrNull { it.type() == "identifier" }
                else -> null // other parameter kinds are not fixture requests
            } ?: continue
            val name = tree.text(ident)
            // The receiver of a method is never a fixture request.
            if (scope != null && index == 0 && name in implicitArgumentNames) continue
            if (name in known) continue
            // The request links to the enclosing fixture, or null for a plain test, so
            // fixture-to-fixture dependencies can be followed.
            requests += FixtureRequest(
                name, ident.startOffset(), ident.endOffset(), scope, fixture,
            )
        }
    }

    /**
     * Recognizes `@pytest.fixture` / `@fixture` decorators and unwraps
     * `@pytest.fixture(scope=...)` calls.
     */
    private fun matchFixtureDecorator(
        tree: SyntaxTree,
        decorator: SyntaxNode,
        imports: FixtureImports,
    ): Pair<SyntaxNode, SyntaxNode>? {
        // The first non-extra child is the decorator expression, skipping extra nodes before it.
        val expr = decorator.children().firstOrNull { !it.isExtra() } ?: return null
        // Both `@fixture` and `@fixture(...)` reduce to the same callee.
        val callee = if (expr.type() == "call") {
            expr.childByField("function") ?: return null
        } else {
            expr
        }
        val matched = when (callee.type()) {
            "identifier" -> {
                // A bare name matches when imported from pytest under that name, or when it is
                // literally `fixture` and no other import binds it; after `from foo import
                // fixture`, `@fixture` does not match.
                val name = tree.text(callee)
                name in imports.fixtures ||
                    (name == "fixture" && name !in imports.elsewhere)
            }
            "attribute" -> {
                // The object's whole text is compared, so `pytest.fixture`,
                // `pytest_asyncio.fixture` and `pt.fixture` after `import pytest as pt` match, but
                // `a.pytest.fixture` does not.
                val attr = callee.childByField("attribute")?.let(tree::text)
                attr == "fixture" &&
                    (callee.childByField("object")?.let(tree::text) in pytestModuleNames ||
                        callee.childByField("object")?.let(tree::text) in imports.modules)
            }
            else -> false
        }
        // The full expression is returned so callers can read keyword arguments such as name.
        return if (matched) expr to callee else null
    }

    // ----- imports -----------------------------------------------------

    private fun collectImports(tree: SyntaxTree): FixtureImports {
        val modules = mutableSetOf<String>()
        val fixtureNames = mutableSetOf<String>()
        val elsewhere = mutableSetOf<String>()
        // Imports anywhere in the file, including inside functions, count module-wide.
        for (node in tree.root().descendants()) {
            when (node.type()) {
                "import_statement" ->
                    // `import pytest as pt` makes `pt.fixture` resolve like `pytest.fixture`.
                    for (child in node.childrenByField("name")) {
                        // A plain `import pytest` needs no entry, since the attribute check
                        // already accepts that name.
                        if (child.type() != "aliased_import") continue
                        val dotted = child.childByField("name")?.let(tree::text)
                        if (dotted in pytestModuleNames) {
                            child.childByField("alias")?.let(tree::text)?.let(modules::add)
                        }
                    }
                "import_from_statement" -> {
                    // The module name is compared as exact text, so relative imports never match.
                    val fromPytest =
                        node.childByField("module_name")?.let(tree::text) in pytestFixtureModules
                    // `from pytest import *` brings `fixture` into scope.
                    if (fromPytest && node.children().any { it.type() == "wildcard_import" }) {
                        fixtureNames += "fixture"
                    }
                    for (child in node.childrenByField("name")) {
                        // With `from pytest import fixture as fx`, real is `fixture` and local is
                        // `fx`, which then becomes a fixture name.
                        val real = if (child.type() == "aliased_import") child.childByField("name") else child
                        val name = real?.let(tree::text) ?: continue
                        val local = when (child.type()) {
                            "aliased_import" -> child.childByField("alias")?.let(tree::text) ?: continue
                            else -> name
                        }
                        // Every other from-imported local name goes to elsewhere, whatever its
                        // source module.
                        if (fromPytest && name == "fixture") fixtureNames += local
                        else elsewhere += local
                    }
                }
            }
        }
        return FixtureImports(modules, fixtureNames, elsewhere)
    }

    // ----- consumers ---------------------------------------------------

    private fun addUsefixtureRequests(
        tree: SyntaxTree,
        decorator: SyntaxNode,
        scope: String?,
        requests: MutableList<FixtureRequest>,
    ) {
        val call = findMarkCall(tree, decorator, "usefixtures") ?: return
        val args = call.childByField("arguments")?.children() ?: emptyList()
        // Only positional string literals count; offsets cover the string content, not the quotes.
        for (arg in args.filter { it.type() == "string" }) {
            val content = stringLiteralContent(arg) ?: continue
            // No owning fixture is attached, because the request comes from a marker rather than a
            // parameter.
            requests += FixtureRequest(
                tree.text(content), content.startOffset(), content.endOffset(), scope, null,
            )
        }
    }

    /**
     * The argument names declared by `@pytest.mark.parametrize("q, expected", ...)`
     * or `@mark.parametrize(argnames=[...], ...)` — each one is a slot the test
     * fills, not a fixture request.
     */
    private fun parametrizeArgNames(tree: SyntaxTree, decorator: SyntaxNode): List<String> {
        val call = findMarkCall(tree, decorator, "parametrize") ?: return emptyList()
        val argsNode = call.childByField("arguments")
        // The first positional argument is preferred, falling back to the `argnames` keyword.
        val first = argsNode?.children()?.firstOrNull { !it.isExtra() && it.isNamed() && it.type() != "keyword_argument" }
            ?: findKeywordArgValue(tree, call, "argnames")
            ?: return emptyList()
        // Accepts a single string or a list or tuple of strings.
        val spec = if (first.type() == "string") listOf(first) else first.children().filter { it.type() == "string" }
        // `"q, expected"` gives q and expected, `["a", "b"]` gives a and b, and `"x,"` gives only
        // x because blank pieces are filtered out.
        return spec.mapNotNull { stringLiteralContent(it)?.let(tree::text) }
            .flatMap { it.split(",") }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    /**
     * If [decorator] is a `mark.<markName>(...)` or `<x>.mark.<markName>(...)`
     * call, returns the call node.
     */
    private fun findMarkCall(
        tree: SyntaxTree,
        decorator: SyntaxNode,
        markName: String,
    ): SyntaxNode? {
        // Only the first call child of the decorator is examined.
        val expr = decorator.children().firstOrNull { it.type() == "call" } ?: return null
        val callee = expr.childByField("function") ?: return null
        if (callee.type() != "attribute") return null
        if (callee.childByField("attribute")?.let(tree::text) != markName) return null
        val receiver = callee.childByField("object") ?: return null
        // The receiver is `mark` or anything ending in `.mark`, such as `pytest.mark` or
        // `pt.mark`; its root is not checked against imports.
        val isMark = when (receiver.type()) {
            "identifier" -> tree.text(receiver) == "mark"
            "attribute" -> receiver.childByField("attribute")?.let(tree::text) == "mark"
            else -> false
        }
        return if (isMark) expr else null
    }

    private fun findKeywordArgValue(
        tree: SyntaxTree,
        call: SyntaxNode,
        name: String,
    ): SyntaxNode? {
        val args = call.childByField("arguments")?.children() ?: emptyList()
        // Returns the value node of the first keyword argument whose name matches.
        return args
            .firstOrNull { it.type() == "keyword_argument" && it.childByField("name")?.let(tree::text) == name }
            ?.childByField("value")
    }

    /** The content node of a plain (non-interpolated) string literal. */
    private fun stringLiteralContent(node: SyntaxNode): SyntaxNode? {
        if (node.type() != "string") return null
        // Interpolated strings are rejected because their content is not known statically.
        if (node.children().any { it.type() == "interpolation" }) return null
        return node.children().firstOrNull { it.type() == "string_content" }
    }

    // ----- inline slots -------------------------------------------------

    private fun findSlotAt(
        offset: Int,
        tree: SyntaxTree,
        imports: FixtureImports,
        nodes: List<SyntaxNode>,
        scope: String?,
    ): FixtureSlot? {
        for (node in nodes) {
            // Bounds are inclusive, so an offset on a shared boundary resolves to the earlier
            // node.
            if (offset in node.startOffset()..node.endOffset()) {
                val (def, decorators) = if (node.type() == "decorated_definition") {
                    val def = node.childByField("definition") ?: continue
                    def to node.children().filter { it.type() == "decorator" }
                } else {
                    node to emptyList<SyntaxNode>()
                }
                when (def.type()) {
                    "function_definition" -> {
                        val params = def.childByField("parameters") ?: return null
                        // Strict bounds leave out the parentheses themselves, so the cursor must
                        // be inside the list.
                        if (offset <= params.startOffset() || offset >= params.endOffset()) return null
                        val name = def.childByField("name")?.let(tree::text).orEmpty()
                        // Only real fixtures and test functions have assignable parameters.
                        val isFixtureLike = name.startsWith("test") ||
                            decorators.any { matchFixtureDecorator(tree, it, imports) != null }
                        if (!isFixtureLike) return null
                        // Collects the other parameter names, leaving out the one under the
                        // cursor: in `def test_a(db, cli|ent)` names is {db}. Unlike
                        // collectFunctionFixtures, any child identifier counts and self or cls is
                        // kept.
                        val names = params.children().mapNotNull { param ->
                            val ident = when (param.type()) {
                                "identifier" -> param
                                else -> param.children().firstOrNull { it.type() == "identifier" }
                            }
                            ident?.takeIf { offset < it.startOffset() || offset > it.endOffset() }
                                ?.let(tree::text)
                        }
                        return FixtureSlot(scope, names.toSet())
                    }
                    "class_definition" -> if (scope == null) {
                        val body = def.childByField("body")?.children() ?: emptyList()
                        // Recurses once into a top-level class body with the class name as scope.
                        return findSlotAt(offset, tree, imports, body, def.childByField("name")?.let(tree::text))
                    }
                }
            }
        }
        // Reached when no definition contains the offset or the containing node is neither a
        // function nor a top-level class.
        return null
    }
}
