/*
 * Exercises environment detection against fake trees in a temp directory: a fake home, a fake root
 * and project folders, with small shell scripts that stand in for tools and just print a version.
 * The host() helper points a HostInstallSource at that home and root, and by default gives it a
 * PATH naming a directory that nothing creates, so only what a test writes can be found. The tests
 * cover the node report, version pins, environment building, .env loading, login-shell reading,
 * install discovery, process running and caching, and shell-profile lookups. The temp directory is
 * fresh for each test, so every test writes its own files.
 */
package app.detect

import com.altatix.process.ProcessSpec
import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.machine.ShellProfiles
import com.altatix.projectmodel.usage.ToolVersions
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.io.IOException
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

/** The environment jobs (C2c, C4-C8) on file trees the tests write: a fake home, root and project. */
class EnvironmentJobsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates missing parent directories before writing, so nested paths need no setup, and
     * returns the path for chaining.
     */
    private fun write(path: String, text: String): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** An executable shell script. */
    private fun script(path: String, body: String): Path =
        write(path, "#!/bin/sh\n$body\n").also { it.toFile().setExecutable(true) }

    /** A login shell that runs its -ilc command with JAVA_HOME and TERM set. */
    private fun fakeShell() = script("bin/fake-shell", "JAVA_HOME=/opt/jdk-21 TERM=xterm exec /bin/sh -c \"\$2\"").toString()

    /**
     * The default PATH names an empty-bin directory that is never created, so PATH lookups find
     * nothing unless a test passes its own env.
     */
    private fun host(env: Map<String, String> = mapOf("PATH" to dir.resolve("empty-bin").toString())) =
        HostInstallSource(home = dir.resolve("home"), env = env, rootDir = dir.resolve("root"))

    @Test
    fun `C2c node report over the host`() = runBlocking {
        // An nvm-style install under the fake home; the script only echoes a version, which is how
        // the resolver learns it.
        script("home/.nvm/versions/node/v20.11.0/bin/node", "echo v20.11.0")
        write(
            "proj/package.json",
            """{"packageManager": "pnpm@9.1.0", "engines": {"node": ">=20"},
               "dependencies": {"left-pad": "1.0.0"}, "devDependencies": {"typescript": "5.4.0"}}""",
        )
        write("proj/pnpm-lock.yaml", "lockfileVersion: '9.0'\n")
        // The resolver is shut down once the report is taken, before any assertion runs.
        val resolver = EnvironmentResolver(host())
        val report = resolver.resolveEnvironment(
            dir.resolve("proj"), listOf("package.json", "pnpm-lock.yaml"),
            EnvProject("web", "typescript", "", "package.json"), emptyMap(),
        )!!
        resolver.shutdown()
        val facets = report.facets.associateBy { it.id }
        // The running version comes from the nvm install, the required range comes from engines in
        // package.json, and 20.11.0 meets >=20, hence ready.
        assertEquals(listOf("20.11.0", ">=20", "ready"), facets.getValue("node").let { listOf(it.version, it.required, it.state) })
        // No pnpm exists anywhere in the fake tree, so the manager facet is missing.
        assertEquals("missing", facets.getValue("manager").state)
        assertEquals("5.4.0", facets.getValue("typescript").version)
        val checks = report.checks.associateBy { it.key }
        assertEquals(mapOf("node" to "ready", "manager" to "missing", "packages" to "missing"), checks.mapValues { it.value.state })
        // corepack is not on PATH, so pnpm is installed through npm.
        assertEquals("npm install -g pnpm", checks.getValue("manager").fix?.command)
        // An unsupported project kind with no files yields null rather than an empty report.
        assertNull(resolver.resolveEnvironment(dir, emptyList(), EnvProject("x", "haskell", "", ""), emptyMap()))
    }

    @Test
    fun `C4 project pins walk up from the project`() {
        // The root .tool-versions pins node and java; the app folder below it has its own .nvmrc
        // and mise.toml.
        write(".tool-versions", "nodejs 20.11.0\njava temurin-21.0.2\n")
        write("app/.nvmrc", "18\n")
        write("app/mise.toml", "[tools]\ngo = \"1.22.3\"\n")
        val view = PathUtils(dir, emptyList())
        val pins = ToolVersions.detectAll("app", view)
        // node comes from app/.nvmrc (18, which beats the root's 20.11.0 because it is nearer), go
        // comes from app/mise.toml, and jdk comes from the root .tool-versions with its vendor
        // prefix split off, leaving 21.0.2.
        assertEquals(
            mapOf("node" to "18", "jdk" to "21.0.2", "go" to "1.22.3"),
            pins.mapValues { it.value.version.toString() },
        )
        // Evidence counts lines from 1: the go pin is the second line of mise.toml, just under
        // [tools].
        assertEquals(listOf("app/mise.toml", 2), pins.getValue("go").evidence.let { listOf(it.file, it.line) })
        // The vendor is taken from the prefix of the java entry in .tool-versions.
        assertEquals("Temurin", pins.getValue("jdk").vendor)
        // detectKind reads .tool-versions and mise only, so .nvmrc does not hide the root's node.
        assertEquals("20.11.0", ToolVersionDetector("node").detect("app", view).single().value.version.toString())
    }

    @Test
    fun `C5 build environment from chosen installs`() {
        // Each tool home's bin goes on PATH ahead of the given base, in the map's order; the rust
        // home adds no PATH entry and only its last segment becomes RUSTUP_TOOLCHAIN.
        val env = EnvironmentBuilder.buildEnvironment(
            mapOf("jdk" to "/j", "node" to "/n", "go" to "/g", "rust" to "/r/stable"), "/usr/bin",
        )
        assertEquals(
            mapOf("JAVA_HOME" to "/j", "GOROOT" to "/g", "RUSTUP_TOOLCHAIN" to "stable", "PATH" to "/j/bin:/n/bin:/g/bin:/usr/bin"),
            env,
        )
    }

    @Test
    fun `C6 project env file over the shell defaults`() = runBlocking {
        // The .env file holds a comment line, an export prefix, a quoted value, a trailing comment
        // after spaces and an empty value; the fake login shell would give JAVA_HOME=/opt/jdk-21.
        write("proj/.env", "# local\nexport API_URL=\"http://localhost:8080\"\nJAVA_HOME=/opt/jdk-17  # mine\nEMPTY=\n")
        val env = DotEnvReader(host(mapOf("SHELL" to fakeShell()))).loadEnv(dir.resolve("proj"))
        assertEquals("http://localhost:8080", env["API_URL"])
        // The file's value wins over the shell's /opt/jdk-21, and the trailing comment is dropped.
        assertEquals("/opt/jdk-17", env["JAVA_HOME"])
        assertEquals("", env["EMPTY"])
    }

    @Test
    fun `C7 login shell environment through the host`() = runBlocking {
        val host = host(mapOf("SHELL" to fakeShell()))
        // readEnvSafe keeps only tool-home variables, so JAVA_HOME comes through and TERM from the
        // fake shell does not.
        val safe = host.readEnvSafe()
        assertEquals("/opt/jdk-21", safe["JAVA_HOME"])
        assertEquals(emptySet<String>(), safe.keys - EnvSource.toolHomeVars)
        // readEnvDefaults keeps JAVA_HOME as well and also leaves out TERM.
        val defaults = host.readEnvDefaults()
        assertEquals(listOf("/opt/jdk-21", null), listOf(defaults["JAVA_HOME"], defaults["TERM"]))
        host.release()
        // Only the text between the markers counts; a value keeps its own '=' and shell state goes.
        assertEquals(
            mapOf("A" to "b=c"),
            ShellEnvLoader.parseEnv("motd A=x\n__WTFCODE_ENV__\nA=b=c\u0000PWD=/x\u0000=y\u0000__WTFCODE_ENV__\n"),
        )
    }

    @Test
    fun `C8 node installs from a version manager and the PATH`() = runBlocking {
        script("home/.nvm/versions/node/v20.11.0/bin/node", "echo v20.11.0")
        // Not under a manager: found through PATH, its version from running it.
        val onPath = script("root/opt/node/bin/node", "echo v18.19.0")
        // PATH names only the folder holding the second script, so the nvm install must come from
        // scanning the home.
        val host = host(mapOf("PATH" to onPath.parent.toString()))
        val installs = host.findInstalls("node")
        // Manager installs come before PATH ones, and the PATH node's version comes from running
        // it.
        assertEquals(
            listOf("nvm 20.11.0", "the PATH 18.19.0"),
            installs.map { "${it.source} ${it.version}" },
        )
        // program is compared with toRealPath because the reported path has its symlinks resolved,
        // and the temp directory itself may be behind one.
        assertEquals(onPath.toRealPath().toString(), installs[1].program)
        // resolvePath gives the path as it is found on PATH, without resolving it.
        assertEquals(onPath, host.resolvePath("node"))
        assertNull(host.resolvePath("no-such-tool"))
        // No python was written anywhere, so the result is an empty list, not null.
        assertEquals(emptyList<Any>(), host.findInstalls("python"))
    }

    @Test
    fun `JDKs the JetBrains IDEs list are installs`() = runBlocking {
        // Both java and javac fail when run, so version and vendor must come from the release
        // file.
        script("home/sdks/jdk-21/bin/java", "exit 1")
        script("home/sdks/jdk-21/bin/javac", "exit 1")
        write("home/sdks/jdk-21/release", "JAVA_VERSION=\"21.0.2\"\nIMPLEMENTOR=\"Eclipse Adoptium\"\n")
        // The IDE's JDK table lists one Java SDK whose home uses the $USER_HOME$ placeholder, and
        // one Python SDK.
        write(
            "home/.config/JetBrains/IntelliJIdea2024.1/options/jdk.table.xml",
            """<application><component name="ProjectJdkTable">
              <jdk version="2"><name value="21" /><type value="JavaSDK" /><homePath value="${'$'}USER_HOME${'$'}/sdks/jdk-21" /></jdk>
              <jdk version="2"><name value="py" /><type value="Python SDK" /><homePath value="/usr/bin/python3" /></jdk>
            </component></application>""",
        )
        // single() also proves that the Python entry is skipped and that $USER_HOME$ expands to
        // the fake home; the vendor is mapped from IMPLEMENTOR in the release file.
        val jdk = host().findInstalls("jdk").single()
        assertEquals(listOf("JetBrains IDE", "21.0.2", "Temurin"), listOf(jdk.source, jdk.version.toString(), jdk.vendor))
    }

    @Test
    fun `process runner merges stderr on request, feeds input and gives up at the timeout`() = runBlocking {
        val runner = ProcessRunner()
        val both = listOf("/bin/sh", "-c", "echo out; echo err >&2")
        // With mergeStderr, stderr lands in the same output after stdout, in write order.
        assertEquals("out\nerr\n", runner.execute(ProcessSpec(both, mergeStderr = true), 5.seconds).output)
        // By default only stdout makes up the output.
        assertEquals("out\n", runner.execute(ProcessSpec(both), 5.seconds).output)
        // The input text goes to the process's stdin, and cat writes it back unchanged.
        assertEquals("typed", runner.execute(ProcessSpec(listOf("cat")), 5.seconds, input = "typed").output)
        // A process that outlives the timeout makes execute throw IOException; a nested
        // runBlocking is needed because assertThrows takes a plain lambda.
        assertThrows<IOException> { runBlocking { runner.execute(ProcessSpec(listOf("sleep", "5")), 200.milliseconds) } }
        // Ends the block with Unit so the test method returns Unit rather than the value of the
        // last assertion.
        Unit
    }

    @Test
    fun `cached tool runner runs a program again only once it changes`() = runBlocking {
        val count = dir.resolve("count")
        // Each real run appends a line to the count file, so its line count equals the number of
        // executions.
        val tool = script("bin/tool", "echo run >> '$count'; echo \"v\$1\"")
        val runner = CachedToolRunner(ProcessRunner(), this)
        // The second call with "1" is served from the cache, so only two runs happen here.
        assertEquals(listOf("v1", "v1", "v2"), listOf("1", "1", "2").map { runner.run(tool, listOf(it))?.trim() })
        // Moving the modification time forward by 5 seconds marks the program as changed, so the
        // same arguments run it again, for three runs in all.
        Files.setLastModifiedTime(tool, FileTime.fromMillis(Files.getLastModifiedTime(tool).toMillis() + 5000))
        runner.run(tool, listOf("1"))
        assertEquals(3, Files.readAllLines(count).size)
        // A program that does not exist gives null rather than throwing.
        assertNull(runner.run(dir.resolve("bin/absent"), emptyList()))
    }

    @Test
    fun `shell profiles name the last line that sets a variable`() {
        // The commented JAVA_HOME on the first line is ignored; JAVA_HOME is set on the second and
        // fourth lines, with and without export.
        write("home/.bashrc", "# JAVA_HOME=/old\nexport JAVA_HOME=/opt/a\nexport PATH=x\nJAVA_HOME=/opt/b\n")
        write("home/.config/fish/config.fish", "set -gx GOROOT /usr/local/go\n")
        val home = dir.resolve("home")
        // The later assignment, on the fourth line, is the one reported, with the home shown as ~.
        assertEquals(ShellProfiles.Place("~/.bashrc", 4), ShellProfiles.findPlace(home, "JAVA_HOME"))
        // fish's set -gx syntax counts as an assignment too.
        assertEquals(ShellProfiles.Place("~/.config/fish/config.fish", 1), ShellProfiles.findPlace(home, "GOROOT"))
        // Names must match whole: JAVA finds nothing even though JAVA_HOME is set.
        assertNull(ShellProfiles.findPlace(home, "JAVA"))
    }
}
