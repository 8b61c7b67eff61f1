package app.detect

import com.altatix.client.Json
import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse

/**
 * The Node project's check spec. It serves the plain `node` kind and the TypeScript project kind
 * `typescript`, which shares the same toolchain.
 */
class NodeEnvironmentChecker : Check {
    override val kinds: Set<String> = setOf("node", "typescript")

    override suspend fun fetchEnvironment(context: ProjectContext): EnvironmentResponse {
        val project = context.project
        val paths = context.paths
        // The project lives in the first candidate folder that holds a package.json, or else in the
        // project's own folder.
        val dir = paths.ancestors(project.dir).firstOrNull { paths.exists(PathUtils.join(it, "package.json")) }
            ?: project.dir
        val packageJson = paths.read(PathUtils.join(dir, "package.json"))
        // A package.json that fails to parse counts as absent, so there is no packageManager, no
        // packages check and no TypeScript facet.
        val manifest = packageJson?.let { runCatching { Json.mapper.readTree(it) }.getOrNull()}

        // The node version the project pins, and the install that resolves it.
        val pin = NodeVersionResolver.findPin(dir, paths)
        val nodeRequest = ToolRequest("node", "Node", pin)
        val nodeResolution = nodeRequest.resolve(context)

        // The package manager the project must run with.
        val resolved = PackageManagerResolver.resolve(dir, paths)
        val manager = resolved.value
        // The manifest's `packageManager` field, kept only when it names the chosen manager.
        val packageManager = manifest?.path("packageManager")?.takeIf { it.isString }?.asString()
            ?.takeIf { it.substringBefore('@').lowercase() == manager }
        // The folder the packages get installed into.
        val installDir = PackageManagerResolver.installRoot(dir, paths)

        // The files of the lockfiles that disagree with the chosen manager.
        val disagreeing = resolved.disagreeing.mapNotNull { it.evidence.file }

        // The lockfile that backs the chosen manager, if any.
        val lockfileManagers = LockfileDetector().detect(dir, paths)
        // Null when no detected lockfile belongs to the chosen manager. The packages check then
        // has no source file.
        val lockfile = lockfileManagers.firstOrNull { it.value == manager }?.evidence?.file
        // The global install through npm, used when corepack cannot enable the manager.
        fun npmInstall(tool: String) = ShellFix.fixForCommand("Install $tool", dir, "npm", "install", "-g", tool)
        // Whether any dependency section actually declares packages.
        val declaresPackages = DEPENDENCY_SECTIONS.any { section ->
            manifest?.path(section)?.let { it.isObject && it.size() > 0 } == true
        }

        val checks = mutableListOf<Checker>()
        // A wrong node weakens rather than breaks.
        val nodeFix = ToolchainResolver().resolve(context, "node", "Node", pin?.value?.version)
        // The key "node" is what the manager and packages checks name in dependsOn, so the keys
        // must stay in step.
        checks += FullCheck(
            key = "node",
            request = nodeRequest,
            fix = nodeFix,
            impact = "weakens",
            note = "It may run, but what it was written for is not what runs it",
        )

        checks += VersionMismatchCheck(
            key = "terminal-node",
            probe = nodeRequest,
            tool = "node",
            variable = null,
        )

        // The package manager is checked only when the project runs one other than npm. Corepack
        // enables it when the manifest declares it; otherwise it is installed globally through npm.
        val managed = manager != "npm"
        if (managed) {
            // Corepack is used only when all three hold: the manifest names this manager, corepack
            // can enable it, and the host has corepack. Otherwise the manager is installed
            // globally through npm.
            val managerFix = if (
                packageManager != null &&
                manager in COREPACK_MANAGERS && context.host.resolvePath("corepack") != null
            ) {
                ShellFix.fixForCommand("Enable $manager", dir, "corepack", "enable")
            } else {
                npmInstall(manager)
            }
            checks += ProgramCheck(
                key = "manager",
                category = manager,
                binaryNames = listOf(manager),
                hint = "The project runs with $manager (${resolved.chosen.evidence.why}), " +
                    "and it is not installed.",
                fix = managerFix,
                requires = setOf("node"),
            )
        }

        // Packages installed, checked only when the manifest declares some. It depends on the manager
        // and on node, and looks for the install under the install folder.
        if (declaresPackages) {
            // Any one of these (a node_modules folder or a Plug'n'Play loader) counts as the
            // install being present. installMarkerFiles below are the finer files inside that
            // install.
            val installMarkerPaths = listOf(
                PathUtils.join(installDir, "node_modules"),
                PathUtils.join(installDir, ".pnp.cjs"),
                PathUtils.join(installDir, ".pnp.mjs"),
            )
            // Runs in installDir, which can differ from dir, so the install lands where the check
            // looks for it.
            val install = ShellFix.fixForCommand("Install packages", installDir, manager, "install")
            val installMarkerFiles = installMarkers.map { PathUtils.join(installDir, it) }
            checks += LockFileCheck(
                key = "packages",
                category = "Packages installed",
                installMarkers = installMarkerPaths,
                hint = "Its packages are not installed (no node_modules), so " +
                    "nothing it imports resolves and its scripts cannot run.",
                fix = install,
                stampFile = lockfile,
                inputFiles = installMarkerFiles,
                requires = setOf("manager", "node"),
            )
        }

        // Lockfiles of more than one manager sitting side by side.
        if (resolved.conflicted) {
            // With two disagreeing files the detail reads, for example, "yarn.lock and
            // package-lock.json".
            checks += WeakenedCheck(
                key = "lockfiles",
                summary = "Two package managers",
                message = "The folder has ${disagreeing.joinToString(" and ")} too; $manager is used " +
                    "because ${resolved.chosen.evidence.why}. Keep one lockfile, so everyone installs " +
                    "the same packages.",
                file = resolved.chosen.evidence.file,
                line = resolved.chosen.evidence.line,
            )
        }

        val results = checkAll(context, checks)
        // Null when the manifest declares no packages, because the packages check was then never
        // added.
        val packagesResult = results.find { it.key == "packages" }

        // The typescript version declared in the first dependency section that names it.
        val typescriptVersion = DEPENDENCY_SECTIONS.firstNotNullOfOrNull { section ->
            manifest?.path(section)?.path("typescript")?.takeIf { it.isString }?.asString()
        }

        val facets = buildList {
            add(FacetResponse(
                id = "node", label = "Node",
                version = nodeResolution.chosenInstall?.version?.toString(),
                // What the project asks for and where it said so.
                required = pin?.value?.text,
                state = when {
                    // The order matters: having no install at all is reported before fit is asked
                    // about.
                    nodeResolution.chosenInstall == null -> "missing"
                    nodeResolution.isChosenFit -> "ready"
                    else -> "mismatched"
                },
                sourceFile = pin?.evidence?.file,
                sourceLine = pin?.evidence?.line,
                via = nodeResolution.chosenInstall?.source,
            ))
            // A lockfile conflict marks the manager as mismatched whatever its check found. Under
            // npm no manager check exists, so the state falls back to "ready".
            add(FacetResponse(
                id = "manager", label = manager,
                version = packageManager?.substringAfter('@', "")?.substringBefore('+')?.takeIf { it.isNotEmpty() },
                required = null,
                state = if (resolved.conflicted) "mismatched"
                    else results.find { it.key == "manager" }?.state ?: "ready",
                sourceFile = resolved.chosen.evidence.file,
                sourceLine = resolved.chosen.evidence.line,
                via = resolved.chosen.evidence.why,
            ))
            // Shown only when the packages check ran.
            packagesResult?.let { packages -> add(FacetResponse(
                "packages", "Packages",
                version = if (packages.state == "missing") null else "installed",
                required = null,
                state = packages.state,
            )) }
            // Reported as ready from the declaration alone. It points at the manifest with no
            // line.
            typescriptVersion?.let { add(FacetResponse("typescript", "TypeScript", it, required = null, state = "ready",
                sourceFile = PathUtils.join(dir, "package.json"))) }
        }

        return EnvironmentResponse(
            projectId = project.id,
            facets = facets,
            checks = results,
            choice = nodeResolution.toResponse(nodeRequest),
        )
    }

    private companion object {
        /** The sections of a `package.json` whose keys are installable packages. */
        val DEPENDENCY_SECTIONS = listOf("dependencies", "devDependencies", "optionalDependencies")

        /** The managers that corepack can enable. */
        val COREPACK_MANAGERS = setOf("pnpm", "yarn")

        /** The files that mark an install, each a path relative to the install folder. */
        val installMarkers = listOf(
            "node_modules/.package-lock.json",
            "node_modules/.modules.yaml",
            "node_modules/.yarn-state.yml",
            "node_modules/.yarn-integrity",
            ".pnp.cjs",
            ".pnp.mjs",
        )
    }
}
