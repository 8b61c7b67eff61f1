/*
 * Checks the django-types check on temporary projects by writing the given files, building a
 * Python project and context over them, and reducing the check's result to its state and fix
 * command. Files pile up in the shared temp directory across calls within one test, so each later
 * case still sees the earlier files unless a test deletes them.
 */
package app.detect

import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.python.manager.PythonMachine
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** C2d's django-types check: Django found by manage.py, stubs declared, installed or missing. */
class DjangoTypesCheckTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns null when the check reports nothing, otherwise a two-item list of state and fix
     * command; home and root sit inside the temp dir and PATH is empty, so no real install on the
     * machine is seen.
     */
    private fun check(vararg files: Pair<String, String>): List<String?>? = runBlocking {
        files.forEach { (name, text) -> dir.resolve(name).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) } }
        val names = files.map { it.first }
        val project = PythonProject("", PathUtils(dir, names), dir, PythonMachine(dir.resolve("home")))
        val host = HostInstallSource(dir.resolve("home"), mapOf("PATH" to ""), dir.resolve("root"))
        val context = ProjectContext(EnvProject("p", "python", "", "pyproject.toml"), PathUtils(dir, names), host, emptyMap(), UsageCollector())
        DjangoTypesCheck(project, names, PythonLocator.locate(project, null)).check(context)
            ?.let { listOf(it.state, it.fix?.command) }
    }

    @Test
    fun djangoProjectNeedsTypeStubs() {
        val django = arrayOf("manage.py" to "from django.core import management\n", "uv.lock" to "", ".venv/pyvenv.cfg" to "version = 3.12.1\n", ".venv/bin/python" to "")
        assertEquals(listOf("missing", "uv add --dev django-types"), check(*django, "pyproject.toml" to "[project]\nname = \"p\"\ndependencies = [\"django\"]\n"))
        assertEquals(
            listOf("mismatched", "uv sync"),
            check(*django, "pyproject.toml" to "[project]\nname = \"p\"\ndependencies = [\"django\"]\n[dependency-groups]\ndev = [\"django-stubs\"]\n"),
        )
        // The pyproject that declares django-stubs is still on disk from the call before; stub
        // files under the venv's site-packages turn the state to ready, with no fix.
        assertEquals(listOf("ready", null), check(*django, ".venv/lib/python3.12/site-packages/django-stubs/__init__.pyi" to ""))
        // Without manage.py, a project whose pyproject lists only flask is not taken as Django, so
        // the check returns null.
        Files.delete(dir.resolve("manage.py"))
        assertEquals(null, check("pyproject.toml" to "[project]\nname = \"p\"\ndependencies = [\"flask\"]\n"))
    }
}
