/*
 * Reports packages of the Go module that its sources import but that have no Go files, when a
 * `//go:generate` directive outputs them or a single-segment `.gitignore` entry covers them. It
 * reads the module path from go.mod and parses every Go file outside ignored and vendor paths.
 * Imports are narrowed to the module's own packages and then to those whose directory has no Go
 * files. Those are then narrowed again by directive outputs and ignored paths. buildFix turns what
 * is left into make targets or `go generate`, plus `go install` lines for known tools the host
 * lacks. Each stage returns null when nothing is left to report.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.go.GoGenerateDirective
import com.altatix.projectmodel.go.GoMod
import com.altatix.sourceparser.make.MakeTarget

/**
 * Flags packages of the Go module that are imported but absent because they are generated
 * (by a `//go:generate` directive, or under a git-ignored path), so the build cannot find them
 * until the generator has run.
 */
class GeneratedFilesCheck(private val rootDir: String) : Checker {
    override val key = "go-generated"

    override suspend fun check(context: ProjectContext): CheckResponse? {
        val paths = context.paths
        // Returns null when go.mod is unreadable or yields no module name, so non-module
        // directories produce no response.
        val modulePath = paths.read(PathUtils.join(rootDir, "go.mod"))
            ?.let { GoMod(it).moduleName } ?: return null

        // Packages of this module imported by its Go sources
        val goFiles = paths.listFiles(rootDir)
            .filter { it.endsWith(".go") && !IgnoredDirFilter.isIgnoredPath(it) && !it.startsWith("vendor/") }
        // Keyed by relative file path because directive parsing needs the file; an unreadable file
        // parses as empty source.
        val parsed = goFiles.associateWith { file ->
            GoSourceInfo.SourceParser.parse(paths.read(PathUtils.join(rootDir, file)).orEmpty())
        }
        // With module example.com/app, an import of example.com/app/internal/api becomes
        // "internal/api". Imports of other modules are dropped, and the sorted set removes
        // duplicates and keeps the order stable.
        val importedPackages = parsed.values
            .flatMap { it.imports }
            .filter { it.startsWith("$modulePath/") }
            .map { it.removePrefix("$modulePath/") }
            .toSortedSet()

        // Imported packages with no Go files sitting directly in them
        val absentPackages = importedPackages.filter { pkg ->
            paths.listFiles(PathUtils.join(rootDir, pkg))
                .none { it.endsWith(".go") && !it.contains('/') }
        }
        // Listed paths are relative to the package directory, so an entry containing '/' lies in a
        // subdirectory and does not count as a source of that package.
        if (absentPackages.isEmpty()) return null

        val directives = parsed.flatMap { (file, info) ->
            GoGenerateDirective.parseDirectiveLines(file, info)
        }
        // Directives without an output are dropped, which keeps the non-null assertion valid;
        // several directives writing the same output share one list.
        val directiveByOutput = directives.filter { it.output != null }.groupBy { it.output!! }
        val ignored = gitIgnoredPaths(paths)

        // An ignored entry "gen" matches "gen" and "gen/api" but not "generated".
        val missing = absentPackages.filter { pkg ->
            pkg in directiveByOutput || ignored.any { pkg == it || pkg.startsWith("$it/") }
        }
        if (missing.isEmpty()) return null

        // Built before the message because the message ends with the fix's command when there is
        // one.
        val fixResponse = buildFix(context, missing, directiveByOutput)
        val list = missing.joinToShortList()
        return CheckResponse(
            key = key,
            label = if (missing.size == 1) "Generated package ${missing.single()}"
            else "Generated packages (${missing.size})",
            state = "missing",
            impact = "blocks",
            message = (if (missing.size == 1) {
                "${missing.single()} is generated and git-ignored, so the build cannot find " +
                    "$modulePath/${missing.single()} until it is made"
            } else {
                "$list are generated and not in the repository, so the build cannot find them " +
                    "until they are made"
            }) + (fixResponse?.let { ": ${it.command}" } ?: "."),
            fix = fixResponse,
        )
    }

    /**
     * Only reached with a non-empty list. ["a", "b"] gives "a and b", and five names give "a, b, c
     * and 2 more".
     */
    private fun List<String>.joinToShortList(): String = when {
        size <= 4 -> dropLast(1).joinToString(", ") + " and " + last()
        else -> take(3).joinToString(", ") + " and ${size - 3} more"
    }

    /** Plain `.gitignore` patterns that are a single path segment. */
    private fun gitIgnoredPaths(paths: PathUtils): List<String> {
        val gitignore = paths.read(PathUtils.join(rootDir, ".gitignore")) ?: return emptyList()
        // A parse failure is treated like a missing .gitignore.
        val tree = runCatching { SyntaxParser.parse("gitignore", gitignore) }.getOrNull()
            ?: return emptyList()
        // Keeps top-level patterns made only of plain characters and separators. "/dist/" becomes
        // "dist", while "build/out" is dropped because a slash remains after trimming.
        return tree.root.children
            .filter { node -> node.type == "pattern" }
            .filter { node -> node.children.all { it.type == "pattern_char" || it.type == "directory_separator" } }
            .map { tree.textOf(it).trim().trim('/') }
            .filter { it.isNotEmpty() && '/' !in it }
            .distinct()
    }

    private fun buildFix(
        context: ProjectContext,
        missing: List<String>,
        directivesByOutput: Map<String, List<GoGenerateDirective>>,
    ): FixResponse? {
        val paths = context.paths
        val makefile = MakeDetector.findMakefile(rootDir, paths)
        // Without a Makefile there are no targets, so every package falls back to
        // DEFAULT_GENERATE.
        val targets = makefile?.let { MakeDetector.parseTargets(it, paths) }.orEmpty()

        // Token lists compare by content, so two packages that both fall back to DEFAULT_GENERATE
        // produce one line; insertion order is kept.
        val lines = LinkedHashSet<List<String>>()
        val tools = mutableSetOf<String>()

        // Packages without a `//go:generate` directive: run the make target that builds them, if any
        val withoutDirectives = missing.filter { it !in directivesByOutput }
        for (pkg in withoutDirectives) {
            // Targets are tried in the order parseTargets returns them, and the first covering one
            // wins.
            val target = targets.firstOrNull { target ->
                target.recipe.any { recipeCovers(it, pkg) }
            }
            if (target != null) {
                lines += listOf("make", target.name)
                tools += toolsInRecipe(target)
            } else {
                lines += DEFAULT_GENERATE
            }
        }

        // `//go:generate` directives: run only what generates what is missing
        val directives = missing.filter { it in directivesByOutput }
            .flatMap { directivesByOutput.getValue(it) }
        if (directives.isNotEmpty()) {
            tools += directives.map { it.program }
            // A target running `go generate ./internal/...` yields "internal" (length 8) and beats
            // one running `go generate ./...` (""), when both contain every directive source. Null
            // when no target contains them all.
            val target = findBestTarget(targets, directives.map { it.from }.toSet())
            lines += if (target != null) listOf("make", target.name) else DEFAULT_GENERATE
            if (target != null) tools += toolsInRecipe(target)
        }

        // Only tools listed in toolModules that the host cannot resolve get an install line; other
        // directive programs are left alone.
        val installed = tools.filter { it in toolModules && context.host.resolvePath(it) == null }
        val installLines = installed.map { "go install ${ShellFix.shellQuote(installCommand(it, paths))}" }
        val title = if (missing.size == 1) "Generate ${missing.single()}" else "Generate the missing packages"

        return when {
            // A single command with nothing to install becomes a plain command fix; anything else
            // becomes a shell script.
            installLines.isEmpty() && lines.size == 1 ->
                ShellFix.fixForCommand(title, rootDir, *lines.single().toTypedArray())
            else -> {
                // Added only when something is installed, so the binaries `go install` places in
                // GOPATH/bin are found by the commands that follow.
                val gobin = installLines.takeIf { it.isNotEmpty() }?.let {
                    """export PATH="${'$'}(go env GOPATH)/bin:${'$'}PATH""""
                }
                // With mockgen installed and title "Generate docs", this yields "Install mockgen
                // and generate docs".
                val description = if (installed.isEmpty()) title
                else "Install ${installed.joinToString()} and ${title.replaceFirstChar { it.lowercase() }}"
                ShellFix.fixForShell(
                    description,
                    rootDir,
                    (installLines + listOfNotNull(gobin) + lines.map { line ->
                        line.joinToString(" ") { ShellFix.shellQuote(it) }
                    }).joinToString("\n"),
                )
            }
        }
    }

    /** The target whose `go generate` package covers every path in [missing], preferring the most specific one. */
    private fun findBestTarget(targets: List<MakeTarget>, missing: Set<String>): MakeTarget? =
        targets.mapNotNull { target ->
            val pkgs = target.recipe
                .flatMap { CommandExtractor.parseShellScript(it.removePrefix("@")) }
                .filter { it.take(2) == listOf("go", "generate") }
                .flatMap { it.drop(2) }
                .filterNot { it.startsWith("-") }
                .map { it.removePrefix("./").removeSuffix("...").trimEnd('/') }
            // Only packages that contain every requested path
            pkgs.filter { pkg -> pkg.isEmpty() || missing.none { it != pkg && !it.startsWith("$pkg/") } }
                .maxByOrNull { it.length }
                ?.let { target to it.length }
        }.maxByOrNull { it.second }?.first

    private fun toolsInRecipe(target: MakeTarget): List<String> =
        target.recipe.flatMap { CommandExtractor.parseShellScript(it.removePrefix("@")) }
            .mapNotNull { it.firstOrNull() }
            .filter { it in toolModules }

    private fun installCommand(tool: String, paths: PathUtils): String {
        val module = toolModules.getValue(tool)
        for (file in paths.listFiles(rootDir).filter { !IgnoredDirFilter.isIgnoredPath(it) }) {
            for (command in CommandExtractor.extractCommands(PathUtils.join(rootDir, file), paths)) {
                if (command.take(2) != listOf("go", "install")) continue
                for (ref in module) {
                    command.drop(2).firstOrNull { it.startsWith(ref.modulePath + "@") }
                        ?.let { return it }
                }
            }
        }
        return module.first().modulePath + "@latest"
    }

    /** Does a `make` recipe line run the generator for [pkg]? */
    private fun recipeCovers(recipeLine: String, pkg: String): Boolean {
        val commands = CommandExtractor.parseShellScript(recipeLine.removePrefix("@"))
        // Splitting on '=' and trimming slashes and dots makes "-output=./docs/" and "./docs" both
        // yield "docs"; nested paths such as "./internal/mocks/" yield "internal/mocks".
        val args = commands.flatten().flatMap { it.split('=') }.map { it.trim('/', '.') }
        if (pkg in args) return true
        // Packages not named in the arguments can still match a known command: "docs" is covered
        // by a line starting with "swag init".
        val doc = docCommands[pkg] ?: return false
        return commands.any { it.joinToString(" ").startsWith(doc) }
    }

    private class ModuleRef(val modulePath: String)

    private companion object {
        /**
         * Fallback command that runs every generator in the module when no make target fits.
         */
        val DEFAULT_GENERATE = listOf("go", "generate", "./...")

        /** The modules to `go install` for each known generator tool. */
        val toolModules = mapOf(
            "swag" to listOf(ModuleRef("github.com/swaggo/swag/cmd/swag")),
            "mockgen" to listOf(
                ModuleRef("go.uber.org/mock/mockgen"),
                ModuleRef("github.com/golang/mock/mockgen"),
            ),
            "stringer" to listOf(ModuleRef("golang.org/x/tools/cmd/stringer")),
            "oapi-codegen" to listOf(ModuleRef("github.com/oapi-codegen/oapi-codegen/v2/cmd/oapi-codegen")),
            "sqlc" to listOf(ModuleRef("github.com/sqlc-dev/sqlc/cmd/sqlc")),
            "wire" to listOf(ModuleRef("github.com/google/wire/cmd/wire")),
        )

        /** Packages generated by a known command, matched against the start of recipe commands. */
        val docCommands = mapOf("docs" to "swag init")
    }
}
