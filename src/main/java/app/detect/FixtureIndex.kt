package app.detect

import com.altatix.projectmodel.python.pytest.FixtureRequest
import com.altatix.projectmodel.python.pytest.PytestFixture
import com.altatix.projectmodel.python.pytest.PytestModule
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class FixtureIndex(
    private val rootPath: Path,
    private val readFile: (Path) -> String?,
    private val initialPaths: List<Path> = emptyList(),
) {
    private val moduleCache = HashMap<Path, PytestModule>()

    /**
     * Unreadable or unparsable files are cached as EMPTY, so they are never read again. Nothing
     * evicts entries.
     */
    fun getModule(path: Path): PytestModule = moduleCache.getOrPut(path) {
        val text = readFile(path)
        if (text != null) PytestFixtureScanner.parseModule(path, text) ?: PytestModule.EMPTY else PytestModule.EMPTY
    }

    /** The fixture visible from [path] that [request] resolves to; null if there is none. */
    fun resolveFixture(path: Path, request: FixtureRequest): PytestFixture? =
        findNextFixture(path, request.name, request.owner, request.fixture?.takeIf { it.name == request.name })

    /**
     * Walks the fixtures visible from [path] (own file, every ancestor conftest, plugins and
     * built-in plugin files) and returns the first one named [name] that comes after [prev].
     * With [prev] `null`, the first visible fixture with that name is returned.
     */
    fun findNextFixture(
        path: Path,
        name: String,
        owner: String?,
        prev: PytestFixture?,
    ): PytestFixture? {
        // With prev null, the very first match counts. Passing prev yields the fixture it
        // overrides, so a fixture requesting its own name gets the outer one.
        var seen = prev == null
        for (fix in visibleFixtures(path, owner)) {
            if (fix.name != name) continue
            // Once the match equal to prev has been passed, the next same-named fixture is
            // returned; if prev never appears, the result is null.
            if (!seen) seen = fix == prev else return fix
        }
        return null
    }

    /** Distinct fixtures visible from [path]. */
    fun listFixtures(path: Path, owner: String?): List<PytestFixture> =
        visibleFixtures(path, owner).distinctBy { it.name }.toList()

    /** Requests in [testFiles] that resolve to [fixture]. */
    fun findRequests(fixture: PytestFixture, testFiles: List<Path>): List<Pair<Path, FixtureRequest>> {
        val filePath = fixture.file
        val searchRoot = when {
            // Fixture outside the root (plugin, site-packages, etc.)
            // is visible from the whole test root.
            !filePath.startsWith(rootPath) -> rootPath
            // Fixture under one of the initial paths is visible from the whole test root.
            initialPaths.any { filePath.startsWith(it) } -> rootPath
            // Conftest: visible from its directory and below.
            filePath.fileName.toString() == "conftest.py" -> filePath.parent
            // Any other file: visible within the same file.
            else -> null
        }
        val scope = if (searchRoot == null) listOf(filePath) else testFiles.filter { it.startsWith(searchRoot) }
        // Matching the name is not enough, since a nearer fixture may shadow this one; each
        // request is resolved again and kept only if it lands on this fixture.
        return scope.flatMap { file ->
            getModule(file).requests.filter { it.name == fixture.name && resolveFixture(file, it) == fixture }.map { file to it }
        }
    }

    /**
     * The order of this sequence is the lookup precedence: owner-scoped fixtures, then
     * module-level ones, then conftests from nearest to farthest, then plugins, then built-ins.
     * findNextFixture and listFixtures keep the first match.
     */
    private fun visibleFixtures(path: Path, owner: String?): Sequence<PytestFixture> = sequence {
        val fixtures = getModule(path).fixtures
        if (owner != null) yieldAll(fixtures.filter { it.owner == owner })
        yieldAll(fixtures.filter { it.owner == null })
        for (conftest in ancestorConftests(path)) {
            yieldAll(getModule(conftest).fixtures.filter { it.owner == null })
        }
        for (plugin in pluginRoots) {
            yieldAll(getModule(plugin).fixtures.filter { it.owner == null })
        }
        for (file in builtinPluginFiles()) {
            // Built-in files contribute only fixtures whose names are listed in
            // builtinFixtureFiles.
            yieldAll(getModule(file).fixtures.filter { it.owner == null && it.name in builtinFixtureFiles })
        }
    }

    companion object {
        fun isTestFile(path: String): Boolean {
            // Both '/' and '\\' separators are handled.
            val name = path.substringAfterLast('/').substringAfterLast('\\')
            return name == "conftest.py" || (name.endsWith(".py") && (name.startsWith("test_") || name.endsWith("_test.py")))
        }

        /** Built-in pytest fixture names mapped to the `_pytest` source file that defines them. */
        val builtinFixtureFiles: Map<String, String> = mapOf(
            "cache" to "cacheprovider.py",
            "capsys" to "capture.py", "capsysbinary" to "capture.py",
            "capfd" to "capture.py", "capfdbinary" to "capture.py", "capteesys" to "capture.py",
            "caplog" to "logging.py",
            "doctest_namespace" to "doctest.py",
            "monkeypatch" to "monkeypatch.py",
            "pytestconfig" to "fixtures.py",
            "record_property" to "junitxml.py",
            "record_testsuite_property" to "junitxml.py",
            "record_xml_attribute" to "junitxml.py",
            "recwarn" to "recwarn.py",
            "request" to "fixtures.py",
            "subtests" to "subtests.py",
            "pytester" to "pytester.py",
            "testdir" to "legacypath.py",
            "tmp_path" to "tmpdir.py", "tmp_path_factory" to "tmpdir.py",
            "tmpdir" to "legacypath.py", "tmpdir_factory" to "legacypath.py",
        )
    }

    /**
     * Lazy, so dist-info scanning runs at most once, on the first lookup.
     */
    private val pluginRoots: List<Path> by lazy { pluginFiles() }

    /**
     * Yields conftests from the nearest directory up to rootPath and stops at the first parent
     * outside it. A conftest is excluded from its own list because its fixtures already come from
     * its own module.
     */
    private fun ancestorConftests(path: Path): List<Path> =
        generateSequence(path.parent) { it.parent?.takeIf { parent -> parent.startsWith(rootPath) } }
            .takeWhile { it.startsWith(rootPath) }
            .map { it.resolve("conftest.py") }
            .filter { it != path && Files.isRegularFile(it) }
            .toList()

    private fun builtinPluginFiles(): List<Path> =
        initialPaths
            .map { it.resolve("_pytest") }
            .filter { Files.isDirectory(it) }
            .flatMap { _pytest -> builtinFixtureFiles.values.distinct().map { _pytest.resolve(it) } }
            .filter { Files.isRegularFile(it) }

    /** Resolve the third-party plugin source files pytest would load as fixture-providing modules. */
    private fun pluginFiles(): List<Path> {
        return initialPaths.flatMap { initialPath ->
            val distInfos: List<Path> = try {
                // Sorted, so plugin order and fixture precedence stay stable; an unlistable path
                // yields no plugins.
                Files.list(initialPath).use { s -> s.filter { p -> p.fileName.toString().endsWith(".dist-info") }.sorted().toList() }
            } catch (_: IOException) { emptyList() }

            distInfos.flatMap { distInfo ->
                val epPath = distInfo.resolve("entry_points.txt")
                val text = if (Files.isRegularFile(epPath)) runCatching { Files.readString(epPath) }.getOrNull() else null
                val entries = text?.let { IniFile.parse(it) }?.sections?.get("pytest11")?.values ?: emptyList()
                // Only the module part of a target like "pkg.mod:attr" is kept.
                entries.flatMap { entry -> resolvePluginModule(initialPath, entry.substringBefore(':').trim()) }
            }
        }.distinct()
    }

    /** Resolve a `module` (package or single file) path from an entry-point target. */
    private fun resolvePluginModule(root: Path, modulePath: String): List<Path> {
        // For example, "pkg.plugin" gives root/pkg/plugin, which is tried as plugin.py and then as
        // plugin/__init__.py.
        val base = root.resolve(modulePath.replace('.', '/'))

        fun siblings(init: Path): List<Path> = try {
            Files.list(init.parent).use { s ->
                s.filter { p -> p.fileName.toString().endsWith(".py") && p != init }.sorted().toList()
            }
        } catch (_: IOException) { emptyList() }

        val init = listOf(
            base.resolveSibling("${base.fileName}.py"),
            base.resolve("__init__.py"),
        ).firstOrNull { Files.isRegularFile(it) } ?: return emptyList()

        // Other Python modules beside the plugin module are included unless it sits directly in [root].
        val siblingModules = siblings(init)
        // A module directly in root would otherwise pull in every top-level .py file there.
        return listOf(init) + (if (init.parent != root) siblingModules else emptyList())
    }
}
