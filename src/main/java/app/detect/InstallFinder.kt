package app.detect

import com.altatix.projectmodel.machine.Install

/**
 * Finds the installs of one runtime on this machine.
 */
interface InstallFinder {

    /** The kind of install this finder finds. */
    val kind: String

    /**
     * A suspending call; it yields the install list.
     */
    suspend fun findInstalls(context: ProbeContext): List<Install>
}
