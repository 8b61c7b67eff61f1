package app.detect

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.version.Version
import java.nio.file.Path
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Rust installs: finds rustup-managed toolchains.
 *
 * rustup keeps every toolchain under `$RUSTUP_HOME/toolchains/<name>/` (`RUSTUP_HOME` falls back
 * to `.rustup` under the context's base directory), each holding a `bin/rustc`. A name that starts
 * with a digit is parsed as the version directly; any other name asks the compiler itself.
 * `settings.toml`'s `default_toolchain` marks the active one.
 */
class RustInstallLocator : InstallFinder {
    override val kind: String = "rust"

    override suspend fun findInstalls(context: ProbeContext): List<Install> {
        // A blank RUSTUP_HOME or one that is not a valid path falls back to `.rustup` under the
        // base directory.
        val home = context.env["RUSTUP_HOME"]
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Path.of(it) }.getOrNull() }
            ?: context.baseDir.resolve(".rustup")

        // A missing or unparseable settings.toml, or a non-string `default_toolchain`, leaves this
        // null, so no toolchain is marked as the default.
        val defaultToolchain = context.readTextOrNull(home.resolve("settings.toml"))?.let { text ->
            runCatching { tomlMapper.readTree(text).get("default_toolchain")?.takeIf { it.isString }?.asString() }.getOrNull()
        }

        return context.listEntries(home.resolve("toolchains")).mapNotNull { dir ->
            val bin = context.asExecutable(dir.resolve("bin/rustc")) ?: return@mapNotNull null
            val name = dir.fileName?.toString() ?: return@mapNotNull null
            val version = if (name.firstOrNull()?.isDigit() == true) {
                Version.parse(name) // Numeric names are the version itself.
            } else {
                // Channel names (`stable`, `nightly-…`, `beta-…`) carry no version, so the
                // compiler is asked instead.
                context.versionDetector.detectVersion(bin, listOf("--version"))
            }
            // A name matches the default exactly or with a hyphenated suffix. For example,
            // `stable` matches `stable-x86_64-unknown-linux-gnu`, while the hyphen keeps it from
            // matching `stablex`.
            val isActive = defaultToolchain != null && (name == defaultToolchain || name.startsWith("$defaultToolchain-"))
            Install(
                kind = kind,
                version = version,
                home = dir.toString(),
                program = bin.toString(),
                source = if (isActive) "rustup (default)" else "rustup",
                preRelease = name.startsWith("nightly") || name.startsWith("beta"),
            )
        }
    }

    private companion object {
        private val tomlMapper: TomlMapper = TomlMapper.builder().build()
    }
}
