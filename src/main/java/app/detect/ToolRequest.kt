package app.detect

import com.altatix.client.response.ChoiceResponse
import com.altatix.client.response.InstallResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.environment.Ranked
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage

/**
 * Finds and ranks the installs of one tool against what the project declares, and picks the one
 * to use.
 *
 * A selection is defined over the install list it chose from. [Selection.toResponse] hands the
 * caller the full list, not only the chosen install.
 */
class ToolRequest(
    val tool: String,
    val label: String,
    val requirement: Decided<VersionSpec>?,
    /** Passed through to [InstallRanker]. */
    private val lenient: Boolean = false,
) {
    /**
     * Chosen is the preferred install, else the one the environment names, else the first ranked.
     * With no installs all three are null.
     */
    suspend fun resolve(project: ProjectContext): Selection {
        val ranker = InstallRanker(requirement?.value, lenient)
        val installs = project.findInstalls(tool)
        val usages = project.findUsages(tool)

        // Every firstOrNull below takes the first match in the ranker's order, so that order
        // decides ties.
        val ranked = ranker.rank(installs, usages)

        // An install ranked at weight 50 or more is preferred outright.
        val preferred = ranked.firstOrNull { it.weight >= Usage.FORCED }

        // The install whose home the environment names for this tool, if it is in the list.
        val viaEnvironment = project.environment[tool]?.let { home ->
            ranked.firstOrNull { it.install.home == home }
        }

        return Selection(
            candidates = ranked,
            chosen = preferred ?: viaEnvironment ?: ranked.firstOrNull(),
            pinned = viaEnvironment,
            preferred = preferred,
        )
    }

    /** The outcome over a concrete install list. Empty when nothing is installed. */
    class Selection(
        val candidates: List<Ranked>,
        val chosen: Ranked?,
        val pinned: Ranked?,
        val preferred: Ranked?,
    ) {
        val installs: List<Install> get() = candidates.map { it.install }
        val chosenInstall: Install? get() = chosen?.install
        val pinnedInstall: Install? get() = pinned?.install
        /**
         * A selection with no chosen install never counts as fit.
         */
        val isChosenFit: Boolean get() = chosen?.fits ?: false

        fun describeChoice(): String? {
            val p = preferred
            val pinned = pinned
            // When the pin and the preferred install differ, the preferred one was chosen, and the
            // message says the pin had no effect.
            if (p != null && pinned != null && pinned != p) {
                // The preferred install wins over the environment pin; say so.
                return "${p.reason?.why} at ${p.reason?.place}, so your choice here does not move it"
            }
            // For example, why "declared in the wrapper" and place "gradle.properties" give
            // "declared in the wrapper at gradle.properties". With no reason this returns null and
            // does not fall through.
            if (p != null) return p.reason?.let { listOfNotNull(it.why, it.place?.let { place -> "at $place" }).joinToString(" ") }
            if (pinned != null) return "your choice"
            return chosen?.reason?.why
        }

        /**
         * Candidates lists every ranked install in ranked order, not only the chosen one.
         */
        fun toResponse(request: ToolRequest) = ChoiceResponse(
            tool = request.tool,
            label = request.label,
            candidates = candidates.map {
                InstallResponse(
                    home = it.install.home,
                    version = it.install.version?.toString(),
                    source = it.install.source,
                    fits = it.fits,
                    vendor = it.install.vendor,
                    why = it.reason?.why,
                )
            },
            pinned = pinnedInstall?.home,
            preferred = chosenInstall?.home,
            reason = describeChoice(),
        )
    }
}
