package app.detect

import com.altatix.projectmodel.version.Version

/**
 * Abstraction over version constraints.
 * Implementations can contain simple equality checks, NPM/Cargo-style ranges, etc.
 */
interface VersionSpec {
    /**
     * The constraint as written by the caller, before any normalisation.
     */
    val text: String

    /**
     * Returns false rather than throwing when a bound in the constraint cannot be parsed.
     */
    fun matches(version: Version): Boolean

    /**
     * The version the constraint names: a literal's exact version, a minimum's bound; otherwise null.
     */
    val version: Version? get() = null
}
