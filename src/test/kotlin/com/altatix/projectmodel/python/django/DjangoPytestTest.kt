/*
 * Writes pytest.ini and requirements files into a temporary directory, exposes them through a
 * FileView and checks two flags of DjangoPytest: configured when pytest.ini sets a settings
 * module, declared when a requirement names pytest-django.
 */
package com.altatix.projectmodel.python.django

import app.detect.FileView
import app.detect.PythonProject
import com.altatix.projectmodel.python.manager.PythonMachine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** W7: pytest-django declared in requirements or configured in pytest.ini. */
class DjangoPytestTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only the manifest names passed in are searched for requirements; the view resolves paths
     * against the temp dir, ignores maxBytes and gives null when a read fails.
     */
    private fun detect(files: Map<String, String>, manifests: List<String>): DjangoPytest {
        files.forEach { (name, text) -> Files.writeString(dir.resolve(name), text.trimIndent()) }
        val view = object : FileView {
            override fun exists(path: String) = Files.exists(dir.resolve(path))
            override fun read(path: String, maxBytes: Long) = runCatching { Files.readString(dir.resolve(path)) }.getOrNull()
        }
        return DjangoPytest.detect(PythonProject("", view, dir, PythonMachine(dir)), manifests)
    }

    @Test
    fun pytestIniSettingsModuleOrDeclaredRequirement() {
        val ini = mapOf("pytest.ini" to "[pytest]\nDJANGO_SETTINGS_MODULE = mysite.settings\n", "requirements.txt" to "django\n")
        // A plain django requirement does not make pytest-django declared.
        assertEquals(DjangoPytest(declared = false, configured = true), detect(ini, listOf("requirements.txt")))
        val declared = mapOf("pytest.ini" to "[pytest]\naddopts = -q\n", "requirements.txt" to "pytest-django>=4\n")
        // A pytest section without DJANGO_SETTINGS_MODULE is not configured.
        assertEquals(DjangoPytest(declared = true, configured = false), detect(declared, listOf("requirements.txt")))
    }
}
