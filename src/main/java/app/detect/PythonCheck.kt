/*
 * Builds the Python part of a project's environment report: it picks a package manager, works out
 * which Python version the project asks for, finds an interpreter, runs a set of checks and turns
 * their results into facets. fetchEnvironment drives the work. It feeds the requested version from
 * findVersionDecision into a tool request and a version check. It then passes the located
 * interpreter both to the environment and Django checks and to the backend facet's build command.
 * Results from checkAll are read back by key ("manager", "environment", "checker") to set the
 * matching facets. pinOffer attaches an offer to pin the selected install's major.minor.
 */
package app.detect

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.client.response.FixResponse
import com.altatix.client.response.PinOfferResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.python.PythonManagers
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/**
 * The same kinds set is passed as `requires` to the manager program check.
 */
class PythonCheck : Check {
    override val kinds = setOf("python")

    override suspend fun fetchEnvironment(context: ProjectContext): EnvironmentResponse {
        val project = context.project
        val dir = project.dir
        val settings = context.paths
        // On a key set in both, the login-shell value wins because the right-hand map of `+` overrides
        // the left.
        val machine = PythonMachine(context.host.home, System.getenv() + context.loadShellEnv())
        val pythonProject = PythonProject(dir, settings, settings.root(), machine)
        val choice = PythonManagers.choose(pythonProject)
        val manager = choice.manager

        // This is null when no source states a version. In that case any found version counts as
        // ready.
        val wanted = findVersionDecision(pythonProject, context)
        val request = ToolRequest("python", "Python", wanted)
        val selection = request.resolve(context)
        val fixedInstall = selection.pinnedInstall
        // This is null when nothing is pinned or the pinned install has no program. The locator
        // then searches unbound.
        val boundTo = fixedInstall?.program?.let { Path.of(it) }

        // Locate the interpreter, bound to the pinned install's program when there is one.
        val resolved = PythonLocator.locate(pythonProject, boundTo)

        // Facets later look results up by key. Each key used below has exactly one check added
        // here.
        val checks = buildList {
            add(
                FullCheck(
                    "python", request,
                    PythonVersionResolver.resolveForProject(context, manager, wanted),
                    "weakens",
                    "Packages may not install, or run differently",
                ),
            )
            // The manager check is added only when the manager names a program. Otherwise no
            // result has key "manager", and that facet's state falls back to "ready".
            manager.program?.let { program ->
                add(
                    ProgramCheck(
                        key = "manager",
                        category = manager.label,
                        binaryNames = listOf(program),
                        hint = "The project is managed with ${manager.label} (${choice.decided.evidence.why}), and it is not installed.",
                        fix = manager.installCommand?.let {
                            // The install command list is spread into the varargs after the title
                            // and directory.
                            ShellFix.fixForCommand("Install ${manager.label}", dir, *it.toTypedArray())
                        },
                        requires = kinds,
                    ),
                )
            }
            // The lock file argument may be null when lockFileFor finds none.
            add(PythonEnvironmentCheck(resolved, dir, lockFileFor(pythonProject, choice)))
            add(
                ProgramCheck(
                    key = "checker",
                    category = "pyright",
                    binaryNames = listOf("basedpyright", "pyright"),
                    hint = "No pyright is installed, so Build finds syntax errors only, not type errors.",
                    fix = FixResponse("Install pyright", section = "languages"),
                    severity = "weakens",
                    searchDirs = settings.ancestors(dir).flatMap {
                        // Each directory returned by ancestors contributes two search dirs, its
                        // .venv/bin and its node_modules/.bin.
                        listOf(PathUtils.join(it, ".venv/bin"), PathUtils.join(it, "node_modules/.bin"))
                    },
                ),
            )
            add(DjangoTypesCheck(pythonProject, settings.listFiles(dir), resolved))
        }
        // The keys of these results are what the facet lookups below match on.
        val results = checkAll(context, checks)

        // The located interpreter's version wins. The chosen install's version is used only when
        // the locator reported none.
        val version = resolved.version ?: selection.chosenInstall?.version
        // With version 3.11 and no wanted spec, ready is true. With no version at all, ready is
        // false whatever is wanted.
        val ready = version != null && (wanted == null || wanted.value.matches(version))
        val project2 = BackendDetector.detect(pythonProject)
        // This is null for an empty list, so listOfNotNull below drops the "also:" part and via
        // holds only the decision's reason.
        val others = choice.others.takeIf { it.isNotEmpty() }?.joinToString("; ") { describeDecision(it) }

        return EnvironmentResponse(
            projectId = context.project.id,
            facets = listOf(
                FacetResponse(
                    id = "python",
                    label = "Python",
                    version = version?.toString(),
                    required = wanted?.value?.text,
                    state = when {
                        // Missing is tested first, so a null version never reaches the mismatch
                        // branch.
                        version == null -> "missing"
                        ready -> "ready"
                        else -> "mismatched"
                    },
                    sourceFile = wanted?.evidence?.file,
                    sourceLine = wanted?.evidence?.line,
                    via = if (resolved.found) resolved.why else selection.chosenInstall?.source,
                ),
                FacetResponse(
                    id = "manager",
                    label = manager.label,
                    version = null,
                    required = null,
                    state = results.find { it.key == "manager" }?.state ?: "ready",
                    sourceFile = choice.decided.evidence.file,
                    sourceLine = choice.decided.evidence.line,
                    via = listOfNotNull(choice.decided.evidence.why, others?.let { "also: $it" })
                        .joinToString(" · "),
                ),
                results.find { it.key == "environment" }?.let { environment ->
                    FacetResponse(
                        id = "environment",
                        label = "Environment",
                        version = if (environment.state == "missing") null else "made",
                        required = null,
                        state = environment.state,
                        via = environment.message,
                    )
                },
                project2?.let { detection ->
                    val framework = detection.value
                    // Without a known framework, the label is the text between the first two
                    // double quotes of the evidence reason. For example, `uses "fastapi"` gives
                    // fastapi. A reason with no quote is kept whole.
                    FacetResponse(
                        id = "backend",
                        label = framework?.label ?: detection.evidence.why.substringAfter('"').substringBefore('"'),
                        version = null,
                        required = null,
                        state = "ready",
                        sourceFile = detection.evidence.file,
                        sourceLine = detection.evidence.line,
                        via = framework?.buildCommand(resolved)
                            ?.let { "builds with ${it.joinToString(" ")}" }
                            ?: detection.evidence.why,
                    )
                },
                results.find { it.key == "checker" }?.let { checker ->
                    FacetResponse(
                        id = "checker",
                        label = "pyright",
                        version = if (checker.state == "ready") "installed" else null,
                        required = null,
                        state = checker.state,
                    )
                },
            ).filterNotNull(),
            choice = selection.toResponse(request).copy(pin = pinOffer(pythonProject, fixedInstall)),
            checks = results,
        )
    }

    // Where the project's version is said, closest first: a .python-version up the
    // tree, the python tool-version files, what the manager declares, then
    // requires-python in pyproject.toml, read as a range.
    private fun findVersionDecision(project: PythonProject, context: ProjectContext): Decided<VersionSpec>? {
        // The first .python-version found while walking up wins. If a file's first line does not
        // parse as a version, the walk moves on to the next directory.
        for (dir in context.paths.ancestors(project.subdir)) {
            val pinFile = PathUtils.join(dir, ".python-version")
            val text = context.paths.read(pinFile) ?: continue
            val version = text.lineSequence().firstOrNull()?.trim()
                ?.let { Version.parse(it) } ?: continue
            return Decided(
                ExactSpec(version),
                Evidence(pinFile, 1, ".python-version"),
            )
        }
        // The first tool-version detection is returned when there is one.
        ToolVersionDetector("python").detect(project.subdir, context.paths)
            .firstOrNull()?.let { return it }
        // The manager is chosen again here from the same project, and only its first declared spec
        // is used.
        PythonManagers.choose(project).manager.findPythonSpecs(project).firstOrNull()
            ?.let { return it }
        val pyproject = PathUtils.join(project.subdir, "pyproject.toml")
        // The raw text is read only to find the line number for the evidence. The value itself
        // comes from the already parsed pyproject tree.
        val text = context.paths.read(pyproject) ?: return null
        // A missing or non-string requires-python yields null, so no version is decided.
        val required = (project.pyproject ?: return null).path("project").path("requires-python")
            .takeIf { it.isString }?.asString() ?: return null
        return Decided(
            ClauseSpec.parse(required),
            Evidence(
                pyproject,
                TomlTree.parse(text)?.lineOf(listOf("project"), "requires-python"),
                "requires-python in pyproject.toml",
            ),
        )
    }

    // The lock file that decided the manager, or a pipenv project's Pipfile.lock.
    private fun lockFileFor(project: PythonProject, choice: PythonManagers.Choice): String? {
        val declared = choice.decided.evidence.file
        // For example, evidence file uv.lock is returned as is. Otherwise only pipenv gets a lock
        // file, found via findFile.
        if (declared != null && declared.endsWith(".lock")) return declared
        return if (choice.manager.id == "pipenv") project.findFile("Pipfile.lock") else null
    }

    // Offers to pin the install's `major.minor` in .python-version, unless the
    // version already written there matches the install.
    private fun pinOffer(project: PythonProject, install: Install?): PinOfferResponse? {
        // With no pinned install, or one without a version, no offer is made.
        val found = install?.version ?: return null
        // Only the first two parts are kept. For example, parts [3, 12, 4] become [3, 12].
        val wanted = Version(found.parts.take(2))
        val pinFile = PathUtils.join(project.subdir, ".python-version")
        // A missing file or a blank first line leaves pinned null, and the offer is still made.
        // The `return null` inside `also` exits pinOffer itself, not just the lambda.
        val pinned = project.settings.read(pinFile)?.lineSequence()?.firstOrNull()?.trim()
            ?.takeIf(String::isNotEmpty)?.also { text ->
                // Already pinned to a version the install matches.
                if (Version.parse(text)?.let { version -> ExactSpec(version).matches(found) } == true) return null
            }
        // pinned carries the trimmed first line already in the file, so the offer can show what it
        // would replace.
        return PinOfferResponse(file = pinFile, wanted = "$wanted", pinned = pinned)
    }

    /**
     * This gives one entry of the "also:" list in the manager facet's via text.
     */
    private fun describeDecision(decided: Decided<*>): String = "${decided.evidence.file} says ${decided.value}"
}
