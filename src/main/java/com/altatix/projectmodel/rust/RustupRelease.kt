package com.altatix.projectmodel.rust

import java.net.URI
import java.util.Properties

/** A pinned rustup installer release: its version and one SHA-256 per target it ships for. */
data class RustupRelease(
    val version: String,
    val sha256: Map<String, String>,
) {
    /** Where that release's installer comes from, for one target. */
    fun url(target: String): URI =
        URI("https://static.rust-lang.org/rustup/archive/$version/$target/rustup-init")

    /**
     * The shell text that fetches the installer this release points at, checks its SHA-256, and
     * only then runs it. `null` when the platform maps to no known target or the release carries
     * no checksum for it.
     */
    fun installScript(os: String, arch: String): String? {
        val target = targetFor(os, arch) ?: return null
        // A target that the properties file leaves out maps to null, so no script is produced for
        // it.
        val expected = sha256[target] ?: return null
        // The generated script ends on `set -e`, so a failed download stops it. The trap removes
        // the temporary directory on any exit. The case match needs the expected hash followed by
        // a space, because both sha256sum and shasum print the hash, then a space, then the path.
        return """
            |set -e
            |dir=${'$'}(mktemp -d)
            |trap 'rm -rf "${'$'}dir"' EXIT
            |echo "Downloading rustup-init $version for $target from static.rust-lang.org"
            |curl --proto '=https' --tlsv1.2 -sSf -o "${'$'}dir/rustup-init" '${url(target)}'
            |if command -v sha256sum >/dev/null 2>&1; then sum=${'$'}(sha256sum "${'$'}dir/rustup-init"); else sum=${'$'}(shasum -a 256 "${'$'}dir/rustup-init"); fi
            |case "${'$'}sum" in
            |  "$expected "*) echo "Checked: its SHA-256 is the pinned one." ;;
            |  *) echo "The rustup-init that arrived is not the one expected (its checksum differs), so it was not run." >&2; exit 1 ;;
            |esac
            |chmod +x "${'$'}dir/rustup-init"
            |"${'$'}dir/rustup-init" -y
            """.trimMargin()
    }

    companion object {
        /** The targets whose checksums are read from the bundled file. */
        val TARGETS: List<String> =
            listOf(
                "aarch64-apple-darwin",
                "x86_64-apple-darwin",
                "x86_64-unknown-linux-gnu",
                "aarch64-unknown-linux-gnu",
            )

        /**
         * Maps a platform's `os.name` and `os.arch` to the target triple the installer is named
         * after; `null` means this build has nothing to offer that platform.
         */
        fun targetFor(os: String, arch: String): String? {
            val o = os.lowercase()
            val a = arch.lowercase()
            // Either spelling a JVM reports maps to one triple prefix. Any other CPU gets no
            // target.
            val cpu =
                when (a) {
                    "aarch64", "arm64" -> "aarch64"
                    "x86_64", "amd64" -> "x86_64"
                    else -> return null
                }
            return when {
                // For example, "Mac OS X" with "arm64" becomes "aarch64-apple-darwin".
                o.startsWith("mac") || o.startsWith("darwin") -> "$cpu-apple-darwin"
                o.startsWith("linux") -> "$cpu-unknown-linux-gnu"
                else -> null
            }
        }

        /** The release this build names, with every target's checksum. */
        fun loadBundled(): RustupRelease {
            val properties = Properties()
            val source = RustupRelease::class.java.getResourceAsStream("rustup-release.properties")
                ?: error("This build names no rustup release: rustup-release.properties is missing.")
            // `use` closes the resource stream even when loading fails.
            source.use { properties.load(it) }
            return RustupRelease(
                version = properties.getProperty("version"),
                sha256 = TARGETS.associateWith { properties.getProperty(it) },
            )
        }

        /** The install script to run on this host, or `null` when the bundled release has none for it. */
        fun hostInstallScript(): String? {
            val release = loadBundled()
            // A missing property becomes "", which targetFor rejects, so the result is null.
            val os = System.getProperty("os.name") ?: ""
            val arch = System.getProperty("os.arch") ?: ""
            return release.installScript(os, arch)
        }
    }
}
