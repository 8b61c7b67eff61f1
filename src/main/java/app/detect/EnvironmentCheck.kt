package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.usage.Usage

/**
 * A tool setting that points at a home where no installed version of the
 * tool is found. When another installed version fits, the description
 * suggests it instead.
 */
class EnvironmentCheck(
    override val key: String,
    private val probe: ToolRequest,
    private val setting: String,
) : Checker {

    override suspend fun check(project: ProjectContext): CheckResponse? {
        // Only the first usage with weight 50 or more is checked. With no such usage there is
        // nothing to report.
        val usage = project.findUsages(probe.tool).firstOrNull { it.weight >= Usage.FORCED } ?: return null
        val resolved = probe.resolve(project)
        // Nothing is reported if the usage names any resolved install.
        val installed = resolved.installs.any { installed -> usage.names(installed) }
        if (installed) return null
        // Uses the first fitting candidate, even when later candidates also fit.
        val suggestion = resolved.candidates
            .firstOrNull { it.fits }
            ?.install
        // Only paths relative to the project are reported as the file location.
        val file = usage.file?.takeUnless { it.startsWith("~") || it.startsWith("/") }
        val label = probe.label + " " + setting + " is set to"
        val guidance = if (suggestion != null) {
            "Point it at one installed, like ${suggestion.home}, or remove the line."
        } else {
            "Remove the line, or install one there."
        }
        val description = "$setting is set to run on ${usage.home} (${usage.why}, ${usage.place}), " +
            "and there is no ${probe.label} there, so it stops before it builds. $guidance"
        return CheckResponse(
            key = key,
            label = label,
            state = "missing",
            impact = "blocks",
            message = description,
            file = file,
            line = if (file != null) usage.line else null,
        )
    }
}
