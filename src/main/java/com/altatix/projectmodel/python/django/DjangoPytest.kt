package com.altatix.projectmodel.python.django

import app.detect.FileView
import app.detect.IniFile
import app.detect.PathUtils
import app.detect.PythonProject
import app.detect.RequirementsCollector
import tools.jackson.databind.JsonNode

/**
 * pytest-django presence and configuration.
 *
 * - [declared] tells whether the requirement declarations contain the pytest-django distribution.
 * - [configured] reads the pytest configuration (`[tool.pytest]` / `[tool.pytest.ini_options]` in
 *   `pyproject.toml`, `[pytest]` in `pytest.toml` / `.pytest.toml`, and `pytest.ini`,
 *   `.pytest.ini`, `[pytest]` / `[tool:pytest]` in `tox.ini` / `setup.cfg`) for a
 *   `django_settings_module` option or a `--ds` token in `addopts`.
 *
 * [uses] holds when pytest-django is either declared or configured.
 */
internal data class DjangoPytest(
    /** pytest-django is a declared requirement. */
    val declared: Boolean,
    /** pytest is configured with a Django settings module. */
    val configured: Boolean,
) {
    /** Either fact is enough. */
    val uses: Boolean get() = declared || configured

    companion object {
        /** The pytest-django distribution name. */
        const val DISTRIBUTION = "pytest-django"

        /** The option pytest-django reads its settings module from. */
        private const val KEY = "django_settings_module"

        /** The ini files and the section each declares the pytest options under. */
        private val INI = listOf(
            "pytest.ini" to "pytest",
            ".pytest.ini" to "pytest",
            "tox.ini" to "pytest",
            "setup.cfg" to "tool:pytest",
        )

        fun detect(
            project: PythonProject,
            manifests: List<String>,
        ): DjangoPytest {
            val declared = RequirementsCollector.containsPackage(
                RequirementsCollector.collect(project, manifests),
                "pytest-django",
            )

            // The ini files are only read when no TOML table has the option, because ||
            // short-circuits.
            val configured = pytestTomlSections(project).any { hasDsOption(it) } ||
                iniPytestSections(project).any { hasDsOption(it) }

            // Both facts are kept separately, and uses ORs them.
            return DjangoPytest(declared = declared, configured = configured)
        }

        /** The pytest option tables found in TOML files, as maps of lowercased keys to text values. */
        private fun pytestTomlSections(project: PythonProject): List<Map<String, String>> {
            val pyproject = project.pyproject
            val toolPytest = pyproject?.path("tool")?.path("pytest")
            // A file that is absent or yields no parse is skipped. Only its top-level pytest table
            // is read.
            val tomlNodes = listOf("pytest.toml", ".pytest.toml").mapNotNull { name ->
                project.findFile(name)?.let { project.readToml(it) }?.path("pytest")
            }
            // Missing tables come back as missing nodes rather than null, so the isObject filter
            // drops them. Keys are lowercased so that an option spelled in any case matches KEY.
            return listOfNotNull(toolPytest?.path("ini_options"), toolPytest)
                .plus(tomlNodes)
                .filter { it.isObject }
                .map { node ->
                    node.propertyNames().associate { name ->
                        name.lowercase() to node.path(name).optionText()
                    }
                }
        }

        /**
         * A missing file or a missing section contributes no map. setup.cfg is the only file read
         * under tool:pytest.
         */
        private fun iniPytestSections(project: PythonProject): List<Map<String, String>> =
            INI.mapNotNull { (file, section) ->
                project.settings.read(PathUtils.join(project.subdir, file))
                    ?.let { IniFile.parse(it)?.sections?.get(section) }
            }

        /**
         * `django_settings_module` in the options, or a `--ds` token (`--ds` or `--ds=…`) in the
         * `addopts` string.
         */
        private fun hasDsOption(section: Map<String, String>): Boolean =
            KEY in section || section["addopts"].orEmpty()
                .split(' ', '\t', '\n')
                .any { it == "--ds" || it.startsWith("--ds=") }

        /** A string value as is, the string items of an array joined by spaces, else empty. */
        private fun JsonNode.optionText(): String = when {
            isString -> asString()
            // Non-string items are dropped, so ["--ds=app.settings", 1, "-q"] becomes
            // "--ds=app.settings -q" and still yields a --ds token.
            isArray -> values().filter { it.isString }.joinToString(" ") { it.asString() }
            else -> ""
        }
    }
}
