package app.detect

import com.altatix.projectmodel.usage.Usage

/**
 * Finds where a project is used, as a list of [Usage]s.
 */
interface UsageFinder {
    /**
     * A plain, non-suspending call returning all usages together.
     */
    fun findUsages(context: UsageContext): List<Usage>
}
