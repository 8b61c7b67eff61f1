/*
 * A version spec that /usr/bin/java satisfies by minimumVersion or any later version, and it
 * reports that floor as its version.
 */
package app.detect

import com.altatix.projectmodel.version.Version

class MinVersionRequirement(private val minimumVersion: Version) : VersionSpec {

    override val text = "${minimumVersion} or newer"

    override val version: Version = minimumVersion

    override fun matches(version: Version): Boolean = version >= minimumVersion
}
