/*
 * Builds the Go environment report for one project by reading go.mod, resolving an installed Go
 * against the go line's minimum, and searching the project directory's ancestors for a go.work
 * file. Those results feed two lists: checks (toolchain, go.sum, GOROOT, generated files), which
 * checkAll runs, and facets describing Go, the toolchain and any workspace. The response joins
 * both lists with the tool choice under the project id.
 */
package app.detect

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.go.GoMod
import com.altatix.projectmodel.version.Version

/**
 * How the Go side of a project builds: which compiler it needs, which it has, whether the build
 * can check the modules it downloads (go.sum), and whether Go fetches the toolchain that go.mod
 * asks for itself.
 */
class GoEnvironmentCheck : Check {
    override val kinds = setOf("go")

    override suspend fun fetchEnvironment(context: ProjectContext): EnvironmentResponse {
        val project = context.project
        val fileSystem = context.paths
        val goModPath = PathUtils.join(project.dir, "go.mod")
        // When go.mod cannot be read, goMod is null, so required and toolchainDirective are null
        // and the go.sum check is never added.
        val goMod = fileSystem.read(goModPath)?.let { GoMod(it) }

        // The one we need: the go line of go.mod.
        val goDirective = goMod?.findDirectives("go")?.firstOrNull()
        // Only the first word of the first go directive counts, so "go 1.22" gives a 1.22 minimum
        // with evidence at that line; a word that fails to parse leaves the tool request with no
        // requirement.
        val required: Decided<VersionSpec>? = goDirective?.words?.firstOrNull()?.let { text ->
            Version.parse(text)?.let { Decided<VersionSpec>(MinVersionRequirement(it), Evidence(goModPath, goDirective.line, "the go line of go.mod")) }
        }
        val toolchainDirective = goMod?.findDirectives("toolchain")?.firstOrNull()

        // The one we got, and whether it is new enough (1.21) to fetch the one go.mod asks for itself.
        val tool = ToolRequest("go", "Go", required)
        val status = tool.resolve(context)
        val chosen = status.chosenInstall
        // The elvis operator binds tighter than >=, so a missing install or version yields -1 and
        // false; 1.20 against 1.21 is negative and false, while 1.21 gives 0 and true.
        val chosenFits = chosen?.version?.compareTo(minGoVersion) ?: -1 >= 0
        val toolchain = ToolchainResolver().resolve(context, "go", "Go", required?.value?.version)

        val checks = buildList {
            // chosenFits decides whether the toolchain gap only weakens the build or blocks it.
            add(FullCheck("go", tool, toolchain,
                if (chosenFits) "weakens" else "blocks",
                if (chosenFits) "Go fetches the one it asks for itself on the first build (GOTOOLCHAIN=auto)"
                else "This Go is too old to fetch a newer one itself"))
            // The go.sum check is added only when go.mod has at least one require directive.
            goMod?.findDirectives("require")?.takeIf { it.isNotEmpty() }?.let {
                val sum = PathUtils.join(project.dir, "go.sum")
                add(StaticCheck("go-sum", "go.sum", sum,
                    "The module requires others but has no go.sum, so the build cannot check what it downloads (go mod tidy writes one).",
                    ShellFix.fixForCommand("Download modules", project.dir, "go", "mod", "download"),
                    "weakens", setOf("go")))
            }
            add(EnvVarCheck("goroot", "GOROOT", "Go", "go", "go build and go test"))
            add(GeneratedFilesCheck(project.dir))
        }

        // Takes the first ancestor, in the order ancestors returns them, that holds a go.work.
        val workspace = fileSystem.ancestors(project.dir)
            .map { PathUtils.join(it, "go.work") }
            .firstOrNull { fileSystem.exists(it) }

        val facets = buildList {
            add(FacetResponse(
                id = "go",
                label = "Go",
                version = chosen?.version?.toString(),
                required = required?.value?.text,
                state = when {
                    // A missing install is tested before fit, and fit comes from the resolver's
                    // isChosenFit, not from the 1.21 threshold.
                    chosen == null -> "missing"
                    status.isChosenFit -> "ready"
                    else -> "mismatched"
                },
                sourceFile = required?.evidence?.file,
                sourceLine = required?.evidence?.line,
                via = chosen?.source,
            ))
            // The toolchain facet is always ready, with version equal to required, since Go
            // fetches that toolchain itself.
            toolchainDirective?.words?.firstOrNull()?.let {
                add(FacetResponse(
                    id = "toolchain",
                    label = "Toolchain",
                    version = it,
                    required = it,
                    state = "ready",
                    sourceFile = goModPath,
                    sourceLine = toolchainDirective.line,
                    via = "Go fetches it itself",
                ))
            }
            workspace?.let {
                add(FacetResponse(
                    id = "workspace",
                    label = "Workspace",
                    version = "go.work",
                    required = null,
                    state = "ready",
                    sourceFile = it,
                ))
            }
        }

        return EnvironmentResponse(
            projectId = project.id,
            facets = facets,
            choice = status.toResponse(tool),
            checks = checkAll(context, checks),
        )
    }

    companion object {
        /**
         * Used only in the chosenFits comparison, separate from go.mod's own requirement.
         */
        private val minGoVersion = Version(listOf(1, 21))
    }
}
