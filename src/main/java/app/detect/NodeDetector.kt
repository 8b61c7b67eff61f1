package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import kotlin.io.path.div

/**
 * A `package.json` is a Node project. `packageManager` (ground truth) and a lockfile (observation)
 * choose the manager; with neither, npm, which is also what Node itself assumes.
 */
class NodeDetector : Ecosystem {

    override val id = "node"
    val displayName = "Node"
    override val rank = 50
    override val markerFiles = setOf("package.json")
    val workspaceMarkers: Set<String> =
        setOf("package.json", "pnpm-workspace.yaml") + LockfileIndex.lockfileNames

    fun detect(ctx: DetectionContext): Module? {
        // Without package.json no module is reported, even if pnpm-workspace.yaml or a lockfile
        // sits in the directory.
        if (!ctx.fs.exists(ctx.dir / "package.json")) return null
        val (managerId, via) = resolveManager(ctx)
        return Module(
            root = ctx.root,
            toolchain = managerId,
            markers = ctx.markersOf(markerFiles, workspaceMarkers),
            build = managerId,
            source = ctx.source(id, via),
        )
    }

    private fun resolveManager(ctx: DetectionContext): Pair<String, String> {
        // packageManager is Node's own field: ground truth, honored even before it is installed.
        val field = readPackageManager(ctx)
        if (field != null) return field to "Node packageManager field"

        // A lockfile is a file the manager wrote: observation, strongest signal in the ecosystem.
        LockfileIndex.lockfileManagers.map { it.second }.distinct().firstNotNullOfOrNull { manager ->
            LockfileIndex.lockfileNames.firstOrNull { lockfile ->
                LockfileIndex.lockfileManagers.toMap()[lockfile] == manager && ctx.fs.exists(ctx.dir / lockfile)
            }?.let { manager to "lockfile $it" }
        }?.let { return it }

        // Reached when the field is absent or unrecognized and no known lockfile exists.
        return "npm" to "no packageManager and no lockfile: npm, Node's own"
    }

    /**
     * Parses `"packageManager": "pnpm@9.0.0"`, dropping the version. Only a recognized manager
     * counts: a bogus or corrupted value falls through to the lockfile rather than being echoed
     * into generated CI. Malformed JSON is `null` too — never a crash.
     */
    private fun readPackageManager(ctx: DetectionContext): String? {
        // An unreadable package.json counts as no field, so the lockfile decides.
        val raw = ctx.fs.readText(ctx.dir / "package.json") ?: return null
        val value = runCatching { Json.mapper.readValue(raw, Map::class.java)?.get("packageManager") as? String }
            .getOrNull() ?: return null
        val manager = value.substringBefore('@')
        return manager.takeIf { it in packageManagers }
    }

    private companion object {
        /**
         * Only these names survive readPackageManager; any other field value falls through to the
         * lockfile search.
         */
        val packageManagers = setOf("npm", "pnpm", "yarn", "bun")

        val npmDefault = Decided("npm", Evidence(null, null, "no packageManager and no lockfile: npm, Node's own"))
    }
}
