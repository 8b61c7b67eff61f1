/*
 * Drives the Python job builders on small projects written into a per-test temporary directory and
 * checks the results against literal names, commands and line numbers. The top-level pythonProject
 * helper writes each named file and hands the same name list to PathUtils, so a project built
 * through it sees exactly the files its test wrote; P8 builds its PathUtils directly instead. Each
 * test calls one entry point. Where results are keyed with associateBy, the key list also checks
 * order, because that map keeps keys in the order they first appear.
 */
package app.detect

import com.altatix.projectmodel.python.InlineScriptMetadata
import com.altatix.projectmodel.python.PythonChecker
import com.altatix.projectmodel.python.PythonManagers
import com.altatix.projectmodel.python.Requirements
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.version.Version
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Writes [files] under [dir] and opens it as a Python project at its top. */
internal fun pythonProject(dir: Path, vararg files: Pair<String, String>): PythonProject {
    // Names may include directories, such as .venv/bin/python, so each parent is created first.
    // Files.createDirectories also accepts dir itself when it already exists.
    for ((name, text) in files) {
        val file = dir.resolve(name)
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }
    // PathUtils receives only the written names, so the project lists exactly this test's files.
    // The machine's home sits under dir, with an empty environment map.
    return PythonProject("", PathUtils(dir, files.map { it.first }), dir, PythonMachine(dir.resolve("home"), emptyMap()))
}

class PythonJobsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `P1 collects the scripts of every source once`() {
        val project = pythonProject(
            dir,
            "pyproject.toml" to """
                [project]
                name = "demo"
                dependencies = ["poethepoet", "nox"]

                [project.scripts]
                demo = "demo.cli:main"

                [tool.poe.tasks]
                lint = "ruff check ."
            """.trimIndent(),
            "tox.ini" to "[tox]\nenv_list = py312\n\n[testenv]\ncommands = pytest\n",
            "noxfile.py" to "import nox\n\n@nox.session(name=\"docs\", default=False)\ndef build_docs(session):\n    \"\"\"Builds the docs.\"\"\"\n",
        )
        // Only pyproject.toml is passed as a source, yet tox.ini and noxfile.py are still expected
        // to contribute scripts.
        val scripts = ScriptRegistry.collectScripts(project, listOf("pyproject.toml")).associateBy { it.name }
        assertEquals(listOf("demo", "lint", "py312", "docs"), scripts.keys.toList())
        assertEquals(listOf("poe", "lint"), scripts.getValue("lint").let { listOf(it.program) + it.args })
        assertEquals(9, scripts.getValue("lint").line)
        // The project declares poethepoet, which provides poe, and the task is expected to count
        // as installed.
        assertTrue(scripts.getValue("lint").installed)
        assertEquals(listOf("-e", "py312"), scripts.getValue("py312").args)
        val docs = scripts.getValue("docs")
        assertEquals(listOf("nox", "-s", "docs", "4"), listOf(docs.program) + docs.args + "${docs.line}")
        // The docstring is joined, after "; ", with a note that default=False keeps the session
        // out of a plain nox run.
        assertEquals("Builds the docs.; not run by nox alone", docs.detail)
    }

    @Test
    fun `P2 derives the build and freeze tasks`() {
        val project = pythonProject(
            dir,
            "pyproject.toml" to """
                [build-system]
                build-backend = "hatchling.build"

                [project]
                name = "demo"
                dependencies = ["pyinstaller", "nuitka"]
            """.trimIndent(),
            "main.py" to "print('hi')\n",
        )
        val python = PythonLocator.locate(project, null)
        val tasks = PythonTaskFactory.tasksFor(project, python, listOf("pyproject.toml", "main.py")).associateBy { it.id }
        assertEquals(listOf("package:build", "freeze:pyinstaller", "freeze:nuitka"), tasks.keys.toList())
        assertEquals(listOf("python3", "-m", "build"), tasks.getValue("package:build").command)
        assertEquals(2, tasks.getValue("package:build").line)
        assertEquals("main.py", tasks.getValue("freeze:pyinstaller").command.last())
        val nuitka = tasks.getValue("freeze:nuitka")
        assertEquals("main.py", nuitka.file)
        // nuitka is expected to need exactly one thing, keyed cc, and to set no environment
        // variables.
        assertEquals(setOf("cc"), nuitka.needs.keys)
        assertEquals(emptyMap<String, String>(), nuitka.env)
    }

    @Test
    fun `P4 spells the chosen manager's dependency commands`() {
        // Each project is written to its own subdirectory so the others' files are not on disk
        // beside it; the uv.lock here leads to uv commands.
        val uv = pythonProject(dir.resolve("a"), "uv.lock" to "", "pyproject.toml" to "[project]\nname = \"a\"\n")
        val uvTool = PythonManagers.choose(uv).manager
        assertEquals(listOf("uv", "add", "--group", "lint", "ruff"), uvTool.getAddCommand(uv, "ruff", "lint"))
        // The group "extra cli" becomes --optional cli, while the plain group "lint" above became
        // --group lint.
        assertEquals(listOf("uv", "remove", "--optional", "cli", "click"), uvTool.getRemoveCommand(uv, "click", "extra cli"))
        assertEquals(listOf("uv", "add", "--dev", "pytest"), uvTool.getAddDevCommand(uv, "pytest"))

        val poetry = pythonProject(dir.resolve("b"), "pyproject.toml" to "[tool.poetry]\nname = \"b\"\n")
        val poetryTool = PythonManagers.choose(poetry).manager
        assertEquals("poetry", poetryTool.id)
        assertEquals(listOf("poetry", "add", "--group", "dev", "pytest"), poetryTool.getAddDevCommand(poetry, "pytest"))
        // A null group adds no flag.
        assertEquals(listOf("poetry", "remove", "requests"), poetryTool.getRemoveCommand(poetry, "requests", null))

        val pipenv = pythonProject(dir.resolve("c"), "Pipfile" to "[packages]\n")
        val pipenvTool = PythonManagers.choose(pipenv).manager
        assertEquals(listOf("pipenv", "install", "requests"), pipenvTool.getAddCommand(pipenv, "requests"))
    }

    @Test
    fun `P5 locates the interpreter of the project's venv`() {
        // requirements.txt makes pip the manager. The venv needs only pyvenv.cfg, with its version
        // line, and a file at the interpreter path.
        val project = pythonProject(
            dir,
            "requirements.txt" to "requests\n",
            ".venv/pyvenv.cfg" to "home = /usr/bin\nversion = 3.12.1\n",
            ".venv/bin/python" to "",
        )
        val python = PythonLocator.locate(project, null)
        assertTrue(python.found)
        assertEquals("pip", python.manager.id)
        assertEquals(dir.resolve(".venv"), python.environment)
        assertEquals(Version.parse("3.12.1"), python.version)
        assertEquals(listOf(dir.resolve(".venv/bin/python").toString()), python.run)
    }

    @Test
    fun `P6 names the type checkers a project asks for`() {
        // An empty [tool.basedpyright] table asks for pyright, and the has lambda reports mypy.ini
        // as present, which asks for mypy.
        val pyproject = tools.jackson.dataformat.toml.TomlMapper.builder().build().readTree("[tool.basedpyright]\n")
        val has = { name: String -> name == "mypy.ini" }
        // Because both checkers are asked for, isMypyOnly on the same input must be false.
        assertEquals(setOf(PythonChecker.MYPY, PythonChecker.PYRIGHT), PythonChecker.findAskedCheckers(pyproject, null, has))
        assertFalse(PythonChecker.isMypyOnly(pyproject, null, has))
        // With no pyproject and no files present, text holding only a [mypy] section makes the
        // project mypy-only.
        assertTrue(PythonChecker.isMypyOnly(null, "[mypy]\nstrict = true\n") { false })
    }

    @Test
    fun `P7 reads the inline metadata's range and package names`() {
        val metadata = InlineScriptMetadata(
            ">=3.11", 2, Requirements.parseRequirements("Requests>=2\nrich_click\n"), 1, 5,
        )
        // Names are lowercased, underscores become hyphens and version bounds are dropped, so
        // rich_click gives rich-click.
        assertEquals(setOf("requests", "rich-click"), metadata.packageNames)
        assertTrue(metadata.pythonRange!!.matches(Version.parse("3.12")!!))
        assertFalse(metadata.pythonRange!!.matches(Version.parse("3.10")!!))
    }

    @Test
    fun `P8 recognises waf projects and their public functions`() {
        Files.writeString(dir.resolve("waf"), "")
        Files.writeString(dir.resolve("wscript"), "def options(opt):\n    pass\n\ndef _helper():\n    pass\n\n@conf\ndef build(bld):\n    pass\n")
        val files = PathUtils(dir, listOf("waf", "wscript"))
        assertTrue(WafProject.isWafProject("", files))
        // _helper is dropped for its leading underscore, while the decorated build stays; source
        // order is kept.
        assertEquals(listOf("options", "build"), WafProject.listPublicFunctions("wscript", files))
    }

    @Test
    fun `P9 collects the declared dependency names`() {
        val project = pythonProject(
            dir,
            "pyproject.toml" to """
                [project]
                dependencies = ["Django>=5"]
                [dependency-groups]
                dev = ["pytest"]
            """.trimIndent(),
            "requirements.txt" to "-r requirements/base.txt\nFlask[async]==3.0\n",
            "requirements/base.txt" to "typing_extensions\n",
        )
        // requirements/base.txt is not named as a source but is reached through the -r line.
        val names = RequirementsCollector.collect(project, listOf("pyproject.toml", "requirements.txt"))
        // Extras and pins are stripped, so Flask[async]==3.0 gives flask, and the dev group under
        // [dependency-groups] adds pytest.
        assertEquals(setOf("django", "pytest", "flask", "typing-extensions"), names)
    }
}
