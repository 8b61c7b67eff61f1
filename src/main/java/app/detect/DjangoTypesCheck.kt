/*
 * Reports whether pyright can get Django's types, and only when the project is detected as Django.
 * It reports ready when django-stubs is found in the environment. It reports mismatched, with a
 * sync fix, when a stub package is declared but not installed. Otherwise it reports missing, with
 * an add-dev-dependency fix or a text hint.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.python.ResolvedPython

class DjangoTypesCheck(
    private val project: PythonProject,
    private val declared: List<String>,
    private val python: ResolvedPython,
    override val dependsOn: Set<String> = setOf("environment")
) : Checker {
    override val key = "django-types"

    override suspend fun check(context: ProjectContext): CheckResponse? {
        if (FrameworkDetector.detectFramework(project, declared) != "django") return null
        val requirements = RequirementsCollector.collect(project, declared)
        val declaredStub = STUB_PACKAGES.firstOrNull { RequirementsCollector.containsPackage(requirements, it) }
        // When no environment is given, the interpreter's grandparent directory is used; for
        // example, an interpreter at venv/bin/python gives venv.
        val environment = python.environment ?: python.python?.parent?.parent

        // Only django-stubs is probed as a module, but the message names whichever stub package is
        // declared and falls back to django-stubs.
        if (environment != null && PythonEnvironmentScanner.hasModule(environment, "django-stubs")) {
            val via = declaredStub ?: "django-stubs"
            return CheckResponse(
                key, "Django types", "ready", "weakens",
                "pyright reads Django's types from $via in the project's environment."
            )
        }
        if (declaredStub != null) {
            // A sync script takes priority over the sync command words; with no sync configured,
            // the fix stays null.
            val fix = python.sync?.let { sync ->
                sync.script?.let { ShellFix.fixForShell("Sync the environment", project.subdir, it) }
                    ?: ShellFix.fixForCommand("Sync the environment", project.subdir, *sync.words.toTypedArray())
            }
            return CheckResponse(
                key, "Django types", "mismatched", "weakens",
                "$declaredStub is declared but not installed in the environment, so pyright reads models " +
                    "and querysets as untyped.",
                fix = fix
            )
        }

        val addCommand = python.manager.getAddDevCommand(project, "django-types")
        val fix = addCommand?.let {
            ShellFix.fixForCommand("Add django-types", project.subdir, *it.toTypedArray())
        }
        // The text hint is added only when the manager offers no add command.
        val hint = if (fix == null) " Add django-types to its development dependencies." else ""
        return CheckResponse(
            key, "Django types", "missing", "weakens",
            "Nothing gives pyright Django's types (django-types or django-stubs), so models, managers " +
                "and querysets read as untyped.$hint",
            fix = fix
        )
    }

    companion object {
        private val STUB_PACKAGES = listOf("django-types", "django-stubs")
    }
}
