package app.detect

import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

// Rust editions as levels: the edition is read from Cargo.toml, offered
// against the editions rustc accepts, and rewritten in place on request.
//
// A member crate can inherit its edition with `edition.workspace = true`;
// that resolves against [workspace.package] in its own manifest or in the
// nearest Cargo.toml above it that defines a workspace.
class CargoEditions : LevelSource {
    override val kinds = setOf("cargo")

    override val aliases = setOf("rust")

    override suspend fun fetchLevels(ctx: LevelContext): List<LevelResponse> {
        val manifest = ctx.project.manifest
        val text = ctx.files.read(manifest) ?: return emptyList()
        val parser = TomlLevelParser(text)

        // Which manifest and which site hold the edition.
        val (source, site) = when {
            // A member that inherits uses its own [workspace.package] when it has one. Otherwise
            // the walk upward decides, and finding no workspace yields no level.
            parser.hasTable(packageSection) && parser.hasTrueFlag(packageSection, listOf("edition", "workspace")) -> {
                if (parser.hasTable(workspacePackageSection)) manifest to parser.findStringSite(workspacePackageSection, editionKey)
                else findManifestSite(ctx) ?: (null to null) // inherited: ask upward
            }
            parser.hasTable(packageSection) -> manifest to parser.findStringSite(packageSection, editionKey)
            else -> {
                // Without [package] this is a workspace-only manifest. It yields a level only when
                // [workspace.package] sets an edition.
                val inherited = parser.findStringSite(workspacePackageSection, editionKey) ?: return emptyList()
                manifest to inherited
            }
        }
        // This is null only when an inheriting member finds no workspace manifest above it.
        val editionSource = source ?: return emptyList()

        // Options are checked against the editions the local rustc accepts.
        val supported = queryRustcEditions(ctx)
        return listOf(
            LevelResponse(
                key = "rust",
                label = "Rust edition",
                current = site?.value,
                currentLabel = site?.value ?: "2015",
                sourceFile = site?.let { editionSource },
                line = site?.line,
                target = editionSource,
                options = (knownEditions + (supported ?: emptySet())).distinct().sorted().map {
                    // With rustc taking {2015, 2018, 2021}, all four known editions are listed and
                    // 2024 is marked not selectable. Four-digit strings sort in numeric order.
                    LevelOptionResponse(
                        value = it,
                        label = "Edition $it",
                        // null = we could not ask rustc, so claim nothing.
                        supported = supported?.contains(it),
                        description = supported?.let { s -> if (it in s) "rustc takes it" else "This rustc does not know it" },
                    )
                },
                note = when {
                    // This is checked first, so an edition that is inherited but unset also reads
                    // as set nowhere.
                    site == null -> "Set nowhere: Cargo reads no edition as 2015"
                    editionSource != manifest -> "inherited from the workspace"
                    else -> null
                },
            ),
        )
    }

    override fun formatLevel(response: LevelResponse, value: String, file: String?): String {
        val text = file ?: throw WriteException("${response.target} is not there to write the edition into.")
        val parser = TomlLevelParser(text)

        // Every site in this file that can carry the edition. The one on the
        // response's line answers first; otherwise the first site is used.
        val sites = listOfNotNull(
            parser.findStringSite(packageSection, editionKey),
            parser.findStringSite(workspacePackageSection, editionKey),
        )
        // Because the site on the response's line wins, an edition read from [workspace.package]
        // is rewritten there and not in [package].
        sites.firstOrNull { it.line == response.line }?.let { site ->
            return Splice.spliceText(text, listOf(site.splice(value)))
        }
        sites.firstOrNull()?.let { return Splice.spliceText(text, listOf(it.splice(value))) }

        // No edition line anywhere: insert one under `version` or `name`, in
        // [package] unless it inherits, else in [workspace.package].
        val parent = if (
            parser.hasTable(packageSection) && !parser.hasTrueFlag(packageSection, listOf("edition", "workspace"))
        ) packageSection else workspacePackageSection
        val anchor = parser.findLineNumber(parent, listOf("version", "name"))
            ?: throw WriteException("${response.target} has no [${parent.joinToString(".")}] to set the edition in.")
        // A preceding line without a newline would glue itself to the inserted line.
        val lead = if (anchor > 0 && parser.toBytes()[anchor - 1].toInt() != 10) "\n" else ""
        return Splice.spliceText(text, listOf(Splice(anchor, anchor, "${lead}edition = \"$value\"\n")))
    }

    companion object {
        private val packageSection = listOf("package")
        private val workspacePackageSection = listOf("workspace", "package")
        private val editionKey = listOf("edition")

        // Editions offered even when rustc cannot be asked.
        private val knownEditions = listOf("2015", "2018", "2021", "2024")
    }

    /** Walks up from the project dir to the first Cargo.toml that defines a
     *  workspace, and returns its path with its [workspace.package] edition site. */
    private fun findManifestSite(ctx: LevelContext): Pair<String, LevelSite?>? {
        val ancestors = ctx.files.ancestors(PathUtils.normalize(ctx.projectDir))
        // No project dir: nothing to walk up from.
        return (if (ctx.projectDir.isEmpty()) emptyList() else ancestors).firstNotNullOfOrNull { dir ->
            val path = PathUtils.join(dir, "Cargo.toml")
            // A missing or unreadable manifest is skipped and the walk goes on upward.
            val text = ctx.files.read(path) ?: return@firstNotNullOfOrNull null
            val parser = TomlLevelParser(text)
            // Either table marks a workspace root, so the walk stops there even when it sets no
            // edition. The site is then null and the level reads as unset, with that root as the
            // target.
            if (parser.hasTable(listOf("workspace")) || parser.hasTable(workspacePackageSection)) {
                path to parser.findStringSite(workspacePackageSection, editionKey)
            } else null
        }
    }

    /** The editions the project's rustc accepts, or null when there is no
     *  rustc, it gives no answer, or it names none. */
    private suspend fun queryRustcEditions(ctx: LevelContext): Set<String>? {
        val rustc = ctx.source.resolvePath("rustc") ?: return null
        // rustc rejects this value, and the error output it gives is what gets parsed below. A
        // failed run gives null, so no option is judged.
        val probe = ctx.runner.run(rustc, listOf("--edition", "wtfcode-probe")) ?: return null
        // The accepted editions sit between "one of: <" and ">", split by '|'.
        return probe.substringAfter("one of: <", "").substringBefore('>')
            .split('|').filter { it.length == 4 && it.all(Char::isDigit) }.toSet()
            .ifEmpty { null }
    }

}
