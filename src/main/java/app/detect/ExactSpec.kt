/*
 * Matches every version that starts with the given version, which is also exposed as text and
 * version.
 */
package app.detect

import com.altatix.projectmodel.version.Version

class ExactSpec(private val exactVersion: Version) : VersionSpec {
    override val text: String = exactVersion.toString()

    override fun matches(version: Version): Boolean = version.startsWith(exactVersion)

    override val version: Version? = exactVersion
}
