/*
 * Reports whether the Rust toolchain a project pins is installed and complete, as a CheckResponse
 * keyed "toolchain". check first looks among the project's Rust installs for one whose home
 * directory name matches the pinned channel. With none, it offers a rustup install carrying the
 * pinned components and targets. With a match, it probes the toolchain home for component files
 * and target directories under lib/rustlib, then returns ready or a shell fix that adds only what
 * is absent. Every outcome blocks and points at the pin's evidence file and line.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.rust.RustPin
import java.nio.file.Files
import java.nio.file.Path

/**
 * Checks that the Rust toolchain a project pins is installed, together with the components
 * and targets pinned with it.
 */
internal class RustToolchainCheck(
    private val pin: RustPin,
    private val projectRoot: String,
    private val requires: Set<String>,
) : Checker {
    /**
     * Read from the constructor's set on each access, so the checks this one waits for are chosen
     * by whoever builds it.
     */
    override val dependsOn: Set<String> get() = requires
    override val key = "toolchain"

    override suspend fun check(project: ProjectContext): CheckResponse {
        val subject = "Rust ${pin.channel}"
        // Only the first matching install is examined, and matching looks only at the last name
        // segment of its home path.
        val installed = project.findInstalls("rust").firstOrNull { matchesChannel(it.home, pin.channel) }
        // rustup flags for the pinned components and targets.
        val parts = pin.components.flatMap { listOf("--component", it) } +
            pin.targets.flatMap { listOf("--target", it) }

        if (installed == null) {
            return CheckResponse(
                key = key, label = subject, state = "missing", impact = "blocks",
                message = "The project pins Rust ${pin.channel} and rustup has not installed it.",
                file = pin.evidence.file, line = pin.evidence.line,
                fix = ShellFix.fixForCommand(
                    key = "Install Rust ${pin.channel}",
                    dir = projectRoot,
                    command = *(listOf("rustup", "toolchain", "install", pin.channel) + parts).toTypedArray(),
                ),
            )
        }

        val home = Path.of(installed.home).normalize()
        val rustlib = home.resolve("lib/rustlib").normalize()

        // A known component is missing when none of its files exists; unknown components pass.
        val missingComponents = pin.components.filter { component ->
            toolComponentFiles[component]?.let { files ->
                files.none { Files.exists(home.resolve(it)) }
            } == true
        }
        // A target counts as missing unless it names a real subdirectory of lib/rustlib. A name
        // such as `../x` normalizes outside rustlib and `.` normalizes to rustlib itself, so both
        // are rejected before the directory test, and a name that Path cannot resolve is missing
        // too.
        val missingTargets = pin.targets.filter { target ->
            val dir = runCatching { rustlib.resolve(target).normalize() }.getOrNull()
            dir == null || !dir.startsWith(rustlib) || dir == rustlib || !Files.isDirectory(dir)
        }
        if (missingComponents.isEmpty() && missingTargets.isEmpty()) {
            return CheckResponse(
                key = key, label = subject, state = "ready", impact = "blocks",
                message = "Rust ${pin.channel} is installed.",
                file = pin.evidence.file, line = pin.evidence.line,
            )
        }

        // The channel and each name are shell-quoted because they go into a script. Components and
        // targets get separate rustup lines, joined by a newline when both are needed.
        val quoted = ShellFix.shellQuote(pin.channel)
        val addComponents = if (missingComponents.isEmpty()) null else
            "rustup component add ${missingComponents.joinToString(" ") { ShellFix.shellQuote(it) }} --toolchain $quoted"
        val addTargets = if (missingTargets.isEmpty()) null else
            "rustup target add ${missingTargets.joinToString(" ") { ShellFix.shellQuote(it) }} --toolchain $quoted"
        val script = listOfNotNull(addComponents, addTargets).joinToString("\n")
        val absent = missingComponents + missingTargets
        return CheckResponse(
            key = key, label = subject, state = "missing", impact = "blocks",
            message = "Rust ${pin.channel} lacks what the project pins with it: ${absent.joinToString(", ")}.",
            file = pin.evidence.file, line = pin.evidence.line,
            fix = ShellFix.fixForShell("Add ${absent.joinToString(", ")}", projectRoot, script),
        )
    }

    /**
     * With channel `nightly`, both `nightly` and `nightly-x86_64-unknown-linux-gnu` match, while
     * `nightly-2024-01-01` does not. With channel `1.75`, any `1.75-` suffix matches, such as
     * `1.75-aarch64-apple-darwin`. A home with no file name yields false.
     */
    private fun matchesChannel(home: String, channel: String): Boolean {
        val dirName = runCatching { Path.of(home).fileName?.toString() }.getOrNull() ?: return false
        if (dirName == channel) return true
        if (!dirName.startsWith("$channel-")) return false
        val rest = dirName.removePrefix("$channel-")
        // A channel without digits (`stable`, `nightly`) must not match a dated or versioned
        // toolchain such as `nightly-2024-01-01`; a suffix such as a host triple still matches.
        if (channel.any(Char::isDigit)) return true
        return rest.firstOrNull()?.isDigit() != true
    }

    /**
     * Components absent from this map are never reported missing. llvm-tools and
     * llvm-tools-preview share the same host-specific llvm-objcopy paths, so any one of those
     * files satisfies either name.
     */
    private companion object {
        /** Files under a toolchain home, any one of which shows that a component is installed. */
        val toolComponentFiles = mapOf(
            "clippy" to listOf("bin/cargo-clippy"),
            "rustfmt" to listOf("bin/rustfmt"),
            "rust-src" to listOf("lib/rustlib/src"),
            "rust-analyzer" to listOf("bin/rust-analyzer"),
            "llvm-tools" to listOf(
                "lib/rustlib/aarch64-apple-darwin/bin/llvm-objcopy",
                "lib/rustlib/x86_64-apple-darwin/bin/llvm-objcopy",
                "lib/rustlib/x86_64-unknown-linux-gnu/bin/llvm-objcopy",
                "lib/rustlib/aarch64-unknown-linux-gnu/bin/llvm-objcopy",
            ),
            "llvm-tools-preview" to listOf(
                "lib/rustlib/aarch64-apple-darwin/bin/llvm-objcopy",
                "lib/rustlib/x86_64-apple-darwin/bin/llvm-objcopy",
                "lib/rustlib/x86_64-unknown-linux-gnu/bin/llvm-objcopy",
                "lib/rustlib/aarch64-unknown-linux-gnu/bin/llvm-objcopy",
            ),
            "miri" to listOf("bin/miri"),
        )
    }
}
