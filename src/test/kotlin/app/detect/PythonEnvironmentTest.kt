/*
 * Tests Python support in three parts: EnvironmentResolver's report of version, manager and checks
 * for a project, LevelWriter reading and rewriting the required Python version, and ImportFixer
 * choosing a command for a missing import. The host is kept inside the temp directory, so programs
 * placed in its bin or under home/.pyenv are the only ones it can find. Each resolver is shut down
 * once its report has been taken.
 */
package app.detect

import com.altatix.projectmodel.environment.EnvProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The Python environment report (C2d), the Python level (C3i) and the import fix (P3). */
class PythonEnvironmentTest {
    @TempDir
    lateinit var dir: Path

    private fun write(path: String, text: String = ""): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    private fun host() = HostInstallSource(dir.resolve("home"), mapOf("PATH" to dir.resolve("bin").toString()), dir.resolve("root"))

    private val noRunner = object : CommandRunner {
        override suspend fun run(path: Path, args: List<String>): String? = null
    }

    @Test
    fun `C2d python report for a uv project`() = runBlocking {
        // An empty but executable uv in the host's bin is enough for the manager to be found.
        write("bin/uv").toFile().setExecutable(true)
        write("p/uv.lock")
        write("p/pyproject.toml", "[project]\nname = \"p\"\nrequires-python = \">=3.11\"\n")
        write("p/.venv/pyvenv.cfg", "home = /usr/bin\nversion = 3.12.1\n")
        write("p/.venv/bin/python")
        val resolver = EnvironmentResolver(host())
        val report = resolver.resolveEnvironment(
            dir.resolve("p"), listOf("uv.lock", "pyproject.toml"), EnvProject("p", "python", "", "pyproject.toml"), emptyMap(),
        )!!
        resolver.shutdown()
        val facets = report.facets.associateBy { it.id }
        // The version comes from .venv/pyvenv.cfg, while the requirement and its line, 3, come
        // from pyproject.toml.
        assertEquals(listOf("3.12.1", ">=3.11", "ready", "pyproject.toml", 3), facets.getValue("python").let {
            listOf(it.version, it.required, it.state, it.sourceFile, it.sourceLine)
        })
        assertEquals(listOf("uv", "ready", "uv.lock"), facets.getValue("manager").let { listOf(it.label, it.state, it.sourceFile) })
        val checks = report.checks.associateBy { it.key }
        // The host's bin holds only uv, and the checker check is missing, with a fix that points
        // to the languages section.
        assertEquals(listOf("ready", "ready", "missing"), listOf("manager", "environment", "checker").map { checks.getValue(it).state })
        assertEquals("languages", checks.getValue("checker").fix?.section)
        // The host finds pyenv's installs: 3.11 is ready with one, 3.14 is not and gets a fix.
        write("home/.pyenv/versions/3.11.7/bin/python3", "#!/bin/sh\necho Python 3.11.7\n").toFile().setExecutable(true)
        write("r/pyproject.toml", "[project]\nname = \"r\"\nrequires-python = \">=3.10\"\n")
        // Each pin is written to .python-version and resolved by a resolver made for it alone.
        for ((pin, expected) in listOf(
            "3.11" to listOf("ready", "Python 3.11.7 from pyenv", null),
            "3.14" to listOf("mismatched", "The project asks for Python 3.14", "uv python install 3.14"),
        )) {
            write("r/.python-version", "$pin\n")
            val pyenvResolver = EnvironmentResolver(host())
            val python = pyenvResolver.resolveEnvironment(
                dir.resolve("r"), listOf("pyproject.toml", ".python-version"), EnvProject("r", "python", "", "pyproject.toml"), emptyMap(),
            )!!.checks.single { it.key == "python" }
            pyenvResolver.shutdown()
            // The message is cut at " (" and at "," so only its leading phrase is compared.
            assertEquals(expected, listOf(python.state, python.message.substringBefore(" (").substringBefore(","), python.fix?.command))
        }
    }

    /**
     * The level is the lower bound of requires-python; ruff's target-version is reported as a note
     * and is rewritten along with it.
     */
    @Test
    fun `C3i python level read from requires-python and rewritten`() = runBlocking {
        val pyproject = "[project]\nname = \"p\"\nrequires-python = \">=3.10, <4\"\n\n[tool.ruff]\ntarget-version = \"py310\"\n"
        write("p/pyproject.toml", pyproject)
        val project = EnvProject("p", "python", "", "pyproject.toml")
        val writer = LevelWriter(host(), noRunner)
        val level = writer.collectLevels(dir.resolve("p"), listOf("pyproject.toml"), project).single()
        assertEquals(listOf("python", "3.10", "pyproject.toml", 3, "pyproject.toml", "also ruff"), listOf(level.key, level.current, level.sourceFile, level.line, level.target, level.note))
        // The options are 3.8 through 3.15.
        assertEquals((8..15).map { "3.$it" }, level.options.map { it.value })
        assertEquals(
            pyproject.replace(">=3.10", ">=3.12").replace("py310", "py312"),
            writer.writeValue(project, level, "3.12", pyproject),
        )
        // A lone .python-version is the level, and the pin is what gets rewritten.
        write("q/.python-version", "3.11.4\n")
        // Only .python-version is listed, with the same writer and project reused for the q
        // folder.
        val pin = writer.collectLevels(dir.resolve("q"), listOf(".python-version"), project).single()
        // The pin 3.11.4 is read as 3.11.
        assertEquals(listOf("3.11", ".python-version"), listOf(pin.current, pin.target))
        // The pin file is replaced by the chosen version and a newline.
        assertEquals("3.13\n", writer.writeValue(project, pin, "3.13", "3.11.4\n"))
    }

    @Test
    fun `P3 import fix adds an undeclared package and syncs a declared one`() {
        // uv.lock makes uv the manager, requests is declared in dependencies, and src/mylib.py is
        // a local module.
        val project = pythonProject(dir, "uv.lock" to "", "pyproject.toml" to "[project]\ndependencies = [\"requests\"]\n", "src/mylib.py" to "")
        val python = PythonLocator.locate(project, null)
        // The top module yaml maps to the package PyYAML, which is not declared, so it is added.
        assertEquals("uv add PyYAML", ImportFixer.resolveFix(project, emptyList(), python, "yaml.loader")?.command)
        // requests is already declared, so the fix is a sync.
        assertEquals("uv sync", ImportFixer.resolveFix(project, emptyList(), python, "requests")?.command)
        // A local module gets no fix at all.
        assertNull(ImportFixer.resolveFix(project, emptyList(), python, "mylib"))
        // The package name comes from the first part of the dotted import, bs4.
        assertEquals("beautifulsoup4", ImportFixer.pipPackageName("bs4.element"))
    }
}
