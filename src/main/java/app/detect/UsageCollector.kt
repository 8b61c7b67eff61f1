/*
 * Gathers the usages from every source, in list order, into one flat list.
 */
package app.detect

import com.altatix.projectmodel.usage.Usage

class UsageCollector(
    private val sources: List<UsageFinder> = DEFAULT_SOURCES,
) {

    /**
     * A source that throws adds nothing, so one failing detector does not hide the results of the
     * others.
     */
    fun collectAll(context: UsageContext): List<Usage> = sources.flatMap { source ->
        runCatching { source.findUsages(context) }.getOrDefault(emptyList())
    }

    companion object {
        private val DEFAULT_SOURCES = listOf(
            GradlePropertiesUsages(),
            IdeaJdkDetector(),
            VsCodeSettingsDetector(),
            ToolVersionsDetector(),
            EnvironmentUsageSource(),
            VersionManagerDetector(),
        )
    }
}
