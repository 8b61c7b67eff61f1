package app.detect

import com.altatix.projectmodel.environment.Ranked
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.version.Version
import kotlin.math.abs

/**
 * Orders resolved [Install]s as [Ranked]: first those that fit the project's [VersionSpec],
 * then by weight (heaviest first), closeness to the pinned major version, stable before
 * pre-release, newest version first, and finally by home path. Also sorts each install's
 * [Usage] trail by weight, heaviest first.
 *
 * @param preferMajor when true, among compatible installs the one closest to the
 *   pin's major version wins over a newer one
 */
class InstallRanker(
    private val requirement: VersionSpec?,
    private val preferMajor: Boolean
) {

    /**
     * Ranks [installs] best-first.
     *
     * @param usages usage records; those of an install's kind that name the install are attached to it
     */
    fun rank(installs: List<Install>, usages: List<Usage>): List<Ranked> {
        // Installs with equal sort keys keep their input order, because sortedWith is stable.
        return installs
            .map { install ->
                val own = usages.filter { it.kind == install.kind && it.names(install) }
                // An install marked own gets an extra usage of weight 45, so it carries a note
                // even when no usage record names it.
                val notes = own + listOfNotNull(
                    if (install.own) Usage(install.kind, Usage.OWN, "the project's own environment", install.home) else null
                )
                Ranked(
                    install,
                    requirement == null || (install.version?.let { requirement.matches(it) } ?: false),
                    notes.sortedWith(UsageWeightComparator())
                )
            }
            .sortedWith(buildComparator())
    }

    private fun buildComparator(): Comparator<Ranked> {
        val major = requirement?.version?.major
        val fits: Comparator<Ranked> = compareByDescending { it.fits }
        val weight: Comparator<Ranked> = fits.then(compareBy<Ranked> { it.weight }.reversed())
        // majorDistance is 0 for all when major-closeness is off or there is no pin, so this step
        // then decides nothing.
        val majorRank: Comparator<Ranked> = weight.then { a, b -> majorDistance(a, major).compareTo(majorDistance(b, major)) }
        // Boolean order puts false first, so stable installs come before pre-releases.
        val preRelease: Comparator<Ranked> = majorRank.then { a, b -> a.install.preRelease.compareTo(b.install.preRelease) }
        // Descending order over nullsFirst puts installs with an unknown version after all known
        // ones.
        val version: Comparator<Ranked> = preRelease.thenByDescending(nullsFirst(naturalOrder<Version>())) { it.install.version }
        // Home path is the final tie-break, so equal installs come out in one fixed order.
        return version.then { a, b -> a.install.home.compareTo(b.install.home) }
    }

    /** Distance from [major] when major-closeness is preferred; unknown versions sort last. */
    private fun majorDistance(ranked: Ranked, major: Int?): Int {
        if (!preferMajor || major == null) return 0
        // Int.MAX_VALUE puts installs of unknown major after any known distance.
        val installMajor = ranked.install.version?.major ?: return Int.MAX_VALUE
        return abs(installMajor - major)
    }

    private class UsageWeightComparator : Comparator<Usage> {
        /**
         * The arguments are swapped so heavier usages come first; equal weights keep their order.
         */
        override fun compare(a: Usage, b: Usage): Int = b.weight.compareTo(a.weight)
    }
}
