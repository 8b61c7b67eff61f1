package app.detect

import com.altatix.projectmodel.usage.ToolVersions
import com.altatix.projectmodel.usage.Usage

/**
 * Toolchains pinned by the project's version files, via [ToolVersions.detectAll]: one usage per pin.
 */
class ToolVersionsDetector : UsageFinder {

    /**
     * Score 30 sits above the user-wide defaults (10) and below the IDE settings (40) and
     * org.gradle.java.home (50).
     */
    override fun findUsages(ctx: UsageContext): List<Usage> =
        ToolVersions.detectAll(ctx.projectDir, ctx.files).values.map { pin ->
            Usage(
                pin.kind, Usage.PROJECT, "${pin.evidence.why} names it", version = pin.version,
                vendor = pin.vendor, file = pin.evidence.file, line = pin.evidence.line,
            )
        }
}
