package app.detect

import com.altatix.projectmodel.machine.Install
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * The [InstallSource] of this machine: installs come from the JDK, Node, Go, Rust and Python finders, a
 * program is looked up on [env]'s PATH, and the login shell's environment is read through
 * [ShellEnvLoader]. [home] and [rootDir] are where the finders look, the user home and the file
 * system root by default.
 */
class HostInstallSource(
    override val home: Path = Path.of(System.getProperty("user.home")),
    private val env: Map<String, String> = System.getenv(),
    rootDir: Path = Path.of("/"),
    runner: ProcessRunner = ProcessRunner(),
) : InstallSource {
    private val shellEnv = ShellEnvLoader(runner, env["SHELL"])
    private val probe = ProbeContext(home, rootDir, env, null, ::resolvePath, VersionProbe(runner))
    private val finders = listOf(JdkDetector(), NodeLocator(), GoInstallDetector(), RustInstallLocator(), PythonInstallDetector())
        .associateBy { it.kind }

    /** A kind no finder knows has no installs. */
    override suspend fun findInstalls(tool: String, root: Path?): List<Install> =
        finders[tool]?.findInstalls(probe).orEmpty()

    /** The first executable file [value] in a PATH directory, as the shell would run it. */
    override fun resolvePath(value: String): Path? =
        env["PATH"].orEmpty().split(File.pathSeparatorChar)
            .filter { it.isNotBlank() }
            .map { Path.of(it, value) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    override suspend fun readEnvSafe(): Map<String, String> = shellEnv.loadEnv()

    override suspend fun readEnvDefaults(): Map<String, String> = shellEnv.loadEnvOrDefault()

    override fun release() = shellEnv.release()
}
