/*
 * Checks the constraint, manager, nox, module and environment rules on literal inputs and on
 * projects built with pythonProject from PythonJobsTest. Constraint tests parse a clause or spec
 * and match it against parsed Version values. The stale-environment test runs the environment
 * check inside runBlocking.
 */
package app.detect

import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.python.PythonManagers
import com.altatix.projectmodel.version.Version
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

/** The rules the Python jobs rest on: version constraints, manager choice, nox sessions, stale environments. */
class PythonRulesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The !! fails the test at once if parse returns null.
     */
    private fun v(text: String) = Version.parse(text)!!

    @Test
    fun `PEP 440 and Poetry constraints`() {
        // A lone "=" is expected not to match even the equal version.
        assertFalse(ClauseSpec.parse("=3.11").matches(v("3.11")))
        assertFalse(ClauseSpec.parse("~=3").matches(v("3.5")))
        // ~=1.4.5 admits releases from 1.4.5 up to, but not including, 1.5, so 1.4.9 passes and
        // 1.5.0 fails.
        assertEquals(listOf(true, false), listOf("1.4.9", "1.5.0").map { ClauseSpec.parse("~=1.4.5").matches(v(it)) })
        val caret = SpecParser.parse("^3.9")
        // Caret ^3.9 keeps the major version: 3.12 passes and 4.0 fails.
        assertEquals(listOf(true, false), listOf("3.12", "4.0").map { caret.matches(v(it)) })
        // Tilde ~3.9 keeps the minor version: 3.9.7 passes and 3.10 fails.
        assertEquals(listOf(true, false), listOf("3.9.7", "3.10").map { SpecParser.parse("~3.9").matches(v(it)) })
        assertTrue(SpecParser.parse("^2.7 || ^3.8").matches(v("2.7.18")))
    }

    @Test
    fun `manager choice prefers a dedicated lock and reports the conflicting ones`() {
        val project = pythonProject(
            dir,
            "poetry.lock" to "",
            "Pipfile" to "[requires]\npython_version = \"3.10\"\n",
            "requirements.txt" to "",
            "pyproject.toml" to "[tool.poetry.dependencies]\npython = \"^3.11\"\n",
        )
        // poetry.lock wins over the Pipfile. Among the conflicting others only pipenv is reported;
        // requirements.txt is not.
        val choice = PythonManagers.choose(project)
        assertEquals("poetry", choice.manager.id)
        assertEquals(listOf("pipenv"), choice.others.map { it.value })
        // The python = "^3.11" entry in pyproject admits 3.13 and rejects 3.10.
        val spec = choice.manager.findPythonSpecs(project).single().value
        assertEquals(listOf(true, false), listOf("3.13", "3.10").map { spec.matches(v(it)) })
        // The Pipfile's python_version "3.10" acts as a minor pin, so 3.10.4 passes and 3.11
        // fails.
        val pipenv = PipenvManager().findPythonSpecs(project).single().value
        assertEquals(listOf(true, false), listOf("3.10.4", "3.11").map { pipenv.matches(v(it)) })
    }

    @Test
    fun `nox sessions honour nox options sessions and plain session decorators`() {
        val source = """
            import nox
            from nox import session

            nox.options.sessions = ["lint"]

            @session
            def lint(session):
                pass

            @nox.session(python=["3.12"])
            def tests(session):
                '''
                Runs the tests.
                '''

            def helper():
                pass
        """.trimIndent()
        val sessions = NoxSessions.sessionsOf(SyntaxParser.parse("python", source))
        assertEquals(
            listOf(listOf("lint", null, true, 7), listOf("tests", "Runs the tests.", false, 11)),
            sessions.map { listOf(it.name, it.note, it.default, it.line) },
        )
    }

    @Test
    fun `module summary leaves out the main guard's body`() {
        val summary = PythonModuleSummary.parse("app = Flask(__name__)\n\nif __name__ == \"__main__\":\n    debug = make()\n")
        assertTrue(summary.hasMainGuard)
        // debug is assigned inside the main guard and is not listed.
        assertEquals(listOf("app"), summary.assignments.map { it.name })
    }

    @Test
    fun `environment older than its lock reads as stale with a sync fix`() = runBlocking {
        val project = pythonProject(dir, "uv.lock" to "", "pyproject.toml" to "[project]\nname = \"p\"\n", ".venv/pyvenv.cfg" to "version = 3.12.1\n", ".venv/bin/python" to "")
        // Setting pyvenv.cfg's time to one million milliseconds after the epoch makes the venv
        // older than the uv.lock written just before.
        Files.setLastModifiedTime(dir.resolve(".venv/pyvenv.cfg"), FileTime.fromMillis(1_000_000))
        val python = PythonLocator.locate(project, null)
        val host = HostInstallSource(dir.resolve("home"), mapOf("PATH" to ""), dir.resolve("root"))
        val context = ProjectContext(EnvProject("p", "python", "", "pyproject.toml"), PathUtils(dir, listOf("uv.lock")), host, emptyMap(), UsageCollector())
        val check = PythonEnvironmentCheck(python, "", "uv.lock").check(context)
        assertEquals(listOf("mismatched", "uv.lock", "Sync the environment", "uv sync"), listOf(check.state, check.file, check.fix?.key, check.fix?.command))
    }
}
