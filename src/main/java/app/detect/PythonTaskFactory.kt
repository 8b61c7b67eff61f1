package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask
import java.nio.file.Files

/**
 * Derives the packaging tasks for one project: the wheel build, the
 * Rust-extension dev install, and the tasks of the further task sources.
 */
object PythonTaskFactory {

    /** Further task sources, queried for every project. */
    private val sources = listOf(PyInstallerTaskProvider(), NuitkaTaskProvider())

    /**
     * Built-in tasks come first, then each source's tasks in list order; with no detected backend
     * only the source tasks are returned.
     */
    fun tasksFor(
        project: PythonProject,
        python: ResolvedPython,
        files: List<String>,
    ): List<PythonTask> {
        val deps = RequirementsCollector.collect(project, files)
        val backend = BackendDetector.detect(project)

        // A null detection or a null backend value yields no built-in tasks.
        val builtIn = backend?.value?.let { value ->
            val build = buildTask(value, backend, python, deps)
            // The develop task is built for every backend but kept only for maturin, taking the
            // backend's evidence location because developTask sets none.
            val develop = developTask(python)
            // The wheel build, plus `maturin develop` for maturin projects.
            listOfNotNull(
                build,
                develop.takeIf { value is MaturinBackend }?.copy(
                    file = backend.evidence.file, line = backend.evidence.line,
                ),
            )
        }.orEmpty()

        // Every source is queried whatever the backend, so PyInstaller and Nuitka tasks appear
        // even without a build backend.
        val fromSources = sources.flatMap { it.resolveTasks(project, python, deps, files) }
        return builtIn + fromSources
    }

    // ---- Build (python -m build) -------------------------------------------

    /**
     * The build task for [backend]: the backend's own build command, except
     * that a flit backend uses the `flit` CLI when `flit` is among the
     * project's dependencies.
     */
    private fun buildTask(
        backend: BuildBackend, detection: Decided<*>,
        python: ResolvedPython, deps: Set<String>,
    ): PythonTask {
        val command = when {
            // When the rewrite gives nothing back, a bare `flit` is used instead.
            backend is FlitBackend && RequirementsCollector.containsPackage(deps, "flit") ->
                (VenvPathRewriter.replaceLastEntry(python.run, "flit") ?: listOf("flit")) + "build"
            else -> backend.buildCommand(python)
        }
        // Commands that run `-m build` need the build package in the environment.
        val usesBuildPackage = command.windowed(2).any { it == listOf("-m", "build") }
        // maturin becomes an extra need only when the command does not start with `maturin`
        // itself; on a shared key this entry overrides the backend's own.
        val extraNeeds = if (backend is MaturinBackend && command.first() != "maturin") {
            mapOf(
                "maturin" to "builds the wheel",
            )
        } else {
            emptyMap<String, String>()
        }
        return PythonTask(
            id = "package:build",
            label = "build",
            command = command,
            detail = """Builds the wheel and sdist into dist/ (${backend.label})""",
            needs = backend.needs + extraNeeds,
            missing = if (usesBuildPackage)
                missingDependencyHint(python, "build", "build", "The build package (what `python -m build` is)", deps)
            else {
                null
            },
            file = detection.evidence.file,
            line = detection.evidence.line,
        )
    }

    // ---- maturin develop ---------------------------------------------------

    /**
     * The Rust-extension `maturin develop` task: compiles the crate and
     * installs it into the project's environment, so its imports resolve in
     * the editor. It runs through the manager's wrapper when the run command
     * has one; otherwise it uses the environment's own `maturin` binary if
     * present, or a bare `maturin`.
     */
    private fun developTask(python: ResolvedPython): PythonTask {
        // Used only when there is nowhere to install: a bare command with both tools still needed,
        // plus the reason as initIssue.
        fun issue(why: String): PythonTask = PythonTask(
            id = "package:develop",
            label = "maturin develop",
            command = listOf("maturin", "develop"),
            detail = "Builds the Rust extension into the project's environment, " +
                "so its imports resolve in the editor",
            needs = mapOf(
                "cargo" to "compiles the Rust extension",
                "maturin" to "builds and installs it",
            ),
            missing = why,
        )

        // The run command minus its interpreter, e.g. `uv run python` gives `uv run`; a
        // single-entry run gives no wrapper.
        val base = if (python.run.size > 1) python.run.dropLast(1) else emptyList()
        val environment = python.environment
        val soft = mapOf(
            "cargo" to "compiles the Rust extension",
            "maturin" to "builds and installs it",
        )
        fun task(command: List<String>, needs: Map<String, String>): PythonTask = PythonTask(
            id = "package:develop",
            label = "maturin develop",
            command = command,
            detail = "Builds the Rust extension into the project's environment, " +
                "so its imports resolve in the editor",
            needs = needs,
        )

        // Through a wrapper, both tools stay needs and no VIRTUAL_ENV is set.
        if (base.isNotEmpty()) {
            // The manager's wrapper runs maturin; uv gets the `--uv` flag.
            val uvFlag = if (python.manager.id == "uv") listOf("--uv") else emptyList()
            return task(base + listOf("maturin", "develop") + uvFlag, soft)
        }
        if (environment == null) {
            val sync = python.sync?.text?.let { "run `$it` first" } ?: "make one first"
            return issue("There is no environment to install the extension into yet: $sync.")
        }
        // maturin stays a need until the environment has its own binary in bin/.
        val environmentMaturin = Files.isRegularFile(environment.resolve("bin/maturin"))
        val command = if (environmentMaturin) {
            (VenvPathRewriter.replaceLastEntry(python.run, "maturin") ?: listOf("maturin")) +
                "develop"
        } else {
            listOf("maturin", "develop")
        }
        // VIRTUAL_ENV tells maturin which environment to install into.
        return task(command, if (environmentMaturin) soft - "maturin" else soft)
            .copy(env = mapOf("VIRTUAL_ENV" to environment.toString()))
    }

    /**
     * Why [moduleName] is missing from the project's environment, as a
     * ready-to-run hint, or null when it is installed or there is no
     * environment.
     */
    fun missingDependencyHint(
        python: ResolvedPython,
        moduleName: String,
        dependency: String,
        subject: String,
        deps: Set<String>,
    ): String? {
        // Without an environment there is nothing to check, so no hint is given.
        val environment = python.environment ?: return null
        if (PythonEnvironmentScanner.hasModule(environment, moduleName)) return null
        val sync = python.sync?.text
        val home = "the project's environment (${environment.fileName})"
        // Branch order matters: a declared but uninstalled dependency only needs a sync; otherwise
        // pip gets a direct install, e.g. run `python` gives `python -m pip install build`.
        return when {
            RequirementsCollector.containsPackage(deps, dependency) && sync != null ->
                "$subject is among the project's dependencies but not installed in $home yet: " +
                    "run `$sync`."
            // Managers other than pip: add the dependency to the dev
            // dependencies, then sync.
            sync != null && python.manager.id != "pip" ->
                "$subject is not in $home: add $dependency to the project's dev dependencies, " +
                    "then run `$sync`."
            else ->
                "$subject is not in $home: install it there with " +
                    "`${python.run.joinToString(" ")} -m pip install $dependency`."
        }
    }
}
