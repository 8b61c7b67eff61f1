/*
 * Tests Go and Rust support against fake trees in a temp directory, with shell scripts standing in
 * for go, rustc and cargo tools. host() builds a HostInstallSource with a fake home and root, an
 * explicit PATH and, when given, a SHELL. Reports come from EnvironmentResolver, version levels
 * are read and rewritten through LevelWriter, and installs are listed through findInstalls. One
 * CoroutineScope per test instance backs the CachedToolRunner instances and is cancelled after
 * each test.
 */
package app.detect

import com.altatix.projectmodel.environment.EnvProject
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Go and Rust: environment reports (C2e, C2f with G7), levels (C3g, C3h) and installs (C8). */
class GoRustJobsTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Work started by the cached runners on this scope is stopped in stop(), so it does not
     * outlive the test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @AfterEach
    fun stop() = scope.cancel()

    private fun write(path: String, text: String): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /**
     * The Boolean from setExecutable is returned but no caller uses it.
     */
    private fun script(path: String, body: String) = write(path, "#!/bin/sh\n$body\n").toFile().setExecutable(true)

    /** A Go root: bin/go and, when given, its VERSION file. */
    private fun goRoot(path: String, version: String?) {
        // bin/go always claims 1.20.3, so a different VERSION file shows which source the version
        // was taken from.
        script("$path/bin/go", "echo go version go1.20.3 linux/amd64")
        // The first line of VERSION holds the version and a time line follows it.
        version?.let { write("$path/VERSION", "$it\ntime 2024-01-01T00:00:00Z\n") }
    }

    /**
     * SHELL is added to the env only when a shell is passed.
     */
    private fun host(path: String = dir.resolve("empty-bin").toString(), shell: String? = null) =
        HostInstallSource(dir.resolve("home"), listOfNotNull("PATH" to path, shell?.let { "SHELL" to it }).toMap(), dir.resolve("root"))

    /**
     * Lists the regular files under root as relative paths, which is the file list the resolver
     * and writer take; use closes the walk stream.
     */
    private fun names(root: String) = Files.walk(dir.resolve(root)).use { s ->
        s.filter { Files.isRegularFile(it) }.map { dir.resolve(root).relativize(it).toString() }.toList()
    }

    @Test
    fun `C2f Go report - facets, go-sum, GOROOT and generated packages (G7)`() = runBlocking {
        goRoot("home/sdk/go1.22.1", "go1.22.1")
        write("ws/go.work", "go 1.22\n\nuse ./svc\n")
        // The go directive (1.21) is the third line of go.mod, followed by a toolchain line and
        // one require; no go.sum is written.
        write("ws/svc/go.mod", "module example.com/svc\n\ngo 1.21\n\ntoolchain go1.22.1\n\nrequire golang.org/x/text v0.14.0\n")
        // main imports a gen/api package that does not exist and carries a go:generate line naming
        // a generator.
        write("ws/svc/main.go", "package main\n\nimport (\n\t\"fmt\"\n\n\t\"example.com/svc/gen/api\"\n)\n\n//go:generate oapi-codegen -o gen/api/api.go spec.yaml\nfunc main() { fmt.Println(api.X) }\n")
        write("ws/svc/.gitignore", "gen\n")
        write("ws/svc/Makefile", "generate:\n\t@go generate ./...\n")
        // The fake login shell exports GOROOT=/nowhere/go, which differs from the Go install that
        // is found.
        val shell = dir.resolve("bin/fake-shell").also { script("bin/fake-shell", "GOROOT=/nowhere/go exec /bin/sh -c \"\$2\"") }
        val resolver = EnvironmentResolver(host(shell = shell.toString()))
        val report = resolver.resolveEnvironment(dir.resolve("ws"), names("ws"), EnvProject("svc", "go", "svc", "svc/go.mod"), emptyMap())!!
        resolver.shutdown()
        val facets = report.facets.associateBy { it.id }
        // The installed 1.22.1 meets the lower bound of 1.21 read from the third line of
        // svc/go.mod, so the facet is ready.
        assertEquals(listOf("1.22.1", "1.21 or newer", "ready", "svc/go.mod", 3), facets.getValue("go").let { listOf(it.version, it.required, it.state, it.sourceFile, it.sourceLine) })
        assertEquals("go1.22.1", facets.getValue("toolchain").version)
        // The workspace facet points at go.work, relative to ws.
        assertEquals("go.work", facets.getValue("workspace").sourceFile)
        val checks = report.checks.associateBy { it.key }
        // go-sum is missing with no go.sum written, goroot is mismatched against the shell's
        // /nowhere/go, and go-generated is missing since gen/api was never generated.
        assertEquals(mapOf("go" to "ready", "go-sum" to "missing", "goroot" to "mismatched", "go-generated" to "missing"), checks.mapValues { it.value.state })
        assertEquals("go mod download", checks.getValue("go-sum").fix?.command)
        // The fix installs the generator named by go:generate, puts GOPATH/bin on PATH, then runs
        // the Makefile target that calls go generate.
        assertEquals(
            "go install github.com/oapi-codegen/oapi-codegen/v2/cmd/oapi-codegen@latest\nexport PATH=\"\$(go env GOPATH)/bin:\$PATH\"\nmake generate",
            checks.getValue("go-generated").fix?.command,
        )
    }

    @Test
    fun `C2e Rust report - pinned toolchain lacking a component and a target, MSRV met, no install script`() = runBlocking {
        // A rustup toolchain for 1.80.1 with rustc, cargo-clippy and only the host target's
        // rustlib folder.
        val tc = "home/.rustup/toolchains/1.80.1-x86_64-unknown-linux-gnu"
        script("$tc/bin/rustc", "echo rustc 1.80.1")
        script("$tc/bin/cargo-clippy", "")
        Files.createDirectories(dir.resolve("$tc/lib/rustlib/x86_64-unknown-linux-gnu"))
        // The workspace's rust-version sits on the fifth line of the root Cargo.toml.
        write("ws/Cargo.toml", "[workspace]\nmembers = [\"app\"]\n\n[workspace.package]\nrust-version = \"1.70\"\n")
        // The channel is on the second line; it asks for rustfmt and a wasm target, neither of
        // which the toolchain has.
        write("ws/rust-toolchain.toml", "[toolchain]\nchannel = \"1.80.1\"\ncomponents = [\"clippy\", \"rustfmt\"]\ntargets = [\"wasm32-unknown-unknown\"]\n")
        write("ws/app/Cargo.toml", "[package]\nname = \"app\"\n")
        val resolver = EnvironmentResolver(host())
        val report = resolver.resolveEnvironment(dir.resolve("ws"), names("ws"), EnvProject("app", "cargo", "app", "app/Cargo.toml"), emptyMap())!!
        resolver.shutdown()
        val facets = report.facets.associateBy { it.id }
        // The pinned toolchain counts as missing because a component and a target are absent.
        assertEquals(listOf("1.80.1", "missing", "rust-toolchain.toml", 2, "pinned"), facets.getValue("rust").let { listOf(it.version, it.state, it.sourceFile, it.sourceLine, it.via) })
        // 1.80.1 meets the 1.70 minimum, so the rust-version facet is ready.
        assertEquals(listOf("1.70 or newer", "ready", "Cargo.toml", 5), facets.getValue("rust-version").let { listOf(it.version, it.state, it.sourceFile, it.sourceLine) })
        assertEquals("wasm32-unknown-unknown", facets.getValue("targets").version)
        val checks = report.checks.associateBy { it.key }
        // No SHA-256 is bundled, so the missing cargo gets no install script.
        assertEquals(listOf("missing", null), checks.getValue("rustup").let { listOf(it.state, it.fix) })
        // The fix adds only rustfmt and the wasm target, each pinned to 1.80.1; clippy, already
        // present, is not added again.
        assertEquals(
            "rustup component add rustfmt --toolchain 1.80.1\nrustup target add wasm32-unknown-unknown --toolchain 1.80.1",
            checks.getValue("toolchain").fix?.command,
        )
    }

    @Test
    fun `C3g Cargo edition inherited from the workspace, read and written, and inserted where unset`() = runBlocking {
        // The shared edition sits on the fifth line, with a trailing comment.
        val root = "[workspace]\nmembers = [\"app\"]\n\n[workspace.package]\nedition = \"2021\" # shared\n"
        write("ws/Cargo.toml", root)
        // The member inherits its edition through edition.workspace = true.
        write("ws/app/Cargo.toml", "[package]\nname = \"app\"\nversion = \"0.1.0\"\nedition.workspace = true # inherit\n")
        // The user's ~/.cargo/bin is appended to the real PATH so that a real rustc is found if
        // one exists.
        val path = System.getenv("PATH").orEmpty() + ":" + System.getProperty("user.home") + "/.cargo/bin"
        val source = host(path)
        val writer = LevelWriter(source, CachedToolRunner(ProcessRunner(), scope))
        val project = EnvProject("app", "cargo", "app", "app/Cargo.toml")
        // The level follows the inheritance: 2021 is read from the root Cargo.toml, and that root
        // file, not app's, is the write target.
        val level = writer.collectLevels(dir.resolve("ws"), names("ws"), project).single()
        assertEquals(listOf("rust", "2021", "Cargo.toml", 5, "Cargo.toml", "inherited from the workspace"),
            listOf(level.key, level.current, level.sourceFile, level.line, level.target, level.note))
        // rustc, where the machine has it, is asked which editions it takes.
        val rustc = source.resolvePath("rustc")?.let { true }
        assertEquals(listOf("2015", "2018", "2021", "2024"), level.options.map { it.value })
        // supported is true when rustc resolves and null otherwise, matching the rustc value
        // above.
        assertEquals(rustc, level.options.single { it.value == "2021" }.supported)
        // Only the value is replaced; the trailing comment stays.
        assertEquals(root.replace("2021", "2024"), writer.writeValue(project, level, "2024", root))

        val own = "[package]\nname = \"solo\"\nversion = \"0.1.0\"\n"
        write("solo/Cargo.toml", own)
        val solo = EnvProject("solo", "cargo", "", "Cargo.toml")
        val unset = writer.collectLevels(dir.resolve("solo"), names("solo"), solo).single()
        // With no edition set, current is null but the label shows 2015, the edition Cargo
        // assumes.
        assertEquals(listOf(null, "2015", "Set nowhere: Cargo reads no edition as 2015"), listOf(unset.current, unset.currentLabel, unset.note))
        // The new edition line goes after the last [package] line, which here is the end of the
        // file.
        assertEquals(own + "edition = \"2021\"\n", writer.writeValue(solo, unset, "2021", own))
    }

    @Test
    fun `C3h Go version read with installed options, rewritten, and inserted into a go mod without a go line`() = runBlocking {
        goRoot("home/sdk/go1.30.1", "go1.30.1")
        val mod = "module example.com/m\n\ngo 1.21.3\n"
        write("m/go.mod", mod)
        val writer = LevelWriter(host(), CachedToolRunner(ProcessRunner(), scope))
        val project = EnvProject("m", "go", "", "go.mod")
        val level = writer.collectLevels(dir.resolve("m"), names("m"), project).single()
        // current is cut to 1.21 while the label keeps the full 1.21.3 from the third line of
        // go.mod.
        assertEquals(listOf("go", "1.21", "Go 1.21.3", "go.mod", 3, "go.mod"), listOf(level.key, level.current, level.currentLabel, level.sourceFile, level.line, level.target))
        // The options run from 1.16 up to the installed 1.30.
        assertEquals(listOf("1.16", "1.30"), listOf(level.options.first().value, level.options.last().value))
        assertEquals(true, level.options.last().supported)
        // Rewriting an existing three-part go line with 1.22 writes 1.22.0.
        assertEquals("module example.com/m\n\ngo 1.22.0\n", writer.writeValue(project, level, "1.22", mod))

        val bare = "module example.com/m\n\nrequire golang.org/x/text v0.14.0\n"
        write("m/go.mod", bare)
        // With no go line, current and sourceFile are null, but go.mod is still the target.
        val unset = writer.collectLevels(dir.resolve("m"), names("m"), project).single()
        assertEquals(listOf(null, null, "go.mod"), listOf(unset.current, unset.sourceFile, unset.target))
        // The inserted go 1.22 goes after the module line, separated by blank lines, ahead of
        // require.
        assertEquals("module example.com/m\n\ngo 1.22\n\nrequire golang.org/x/text v0.14.0\n", writer.writeValue(project, unset, "1.22", bare))
    }

    @Test
    fun `C8 Go and Rust installs through the host`() = runBlocking {
        goRoot("home/sdk/go1.22.1", "go1.22.1")
        goRoot("home/.asdf/installs/golang/1.21.5/go", "go1.21.5")
        // A Go toolchain fetched into the module cache; its rc VERSION gives 1.23 marked as a
        // pre-release.
        goRoot("home/go/pkg/mod/golang.org/toolchain@v0.0.1-go1.23rc1.linux-amd64", "go1.23rc1")
        // With no VERSION file, the version comes from running bin/go, which prints 1.20.3.
        goRoot("root/usr/local/go", null)
        // An empty gotip folder with no bin/go yields no install.
        Files.createDirectories(dir.resolve("home/sdk/gotip"))
        val rustup = "home/.rustup"
        write("$rustup/settings.toml", "default_toolchain = \"stable-x86_64-unknown-linux-gnu\"\n")
        script("$rustup/toolchains/stable-x86_64-unknown-linux-gnu/bin/rustc", "echo 'rustc 1.81.0 (eeb90cda1 2024-09-04)'")
        // This rustc fails when run, yet 1.75.0 is still listed, read from the toolchain folder
        // name.
        script("$rustup/toolchains/1.75.0-x86_64-unknown-linux-gnu/bin/rustc", "exit 1")
        // The nightly channel is marked as a pre-release with version 1.83.0.
        script("$rustup/toolchains/nightly-x86_64-unknown-linux-gnu/bin/rustc", "echo 'rustc 1.83.0-nightly (1bc403daa 2024-10-11)'")
        val host = host()
        val go = host.findInstalls("go").map { listOf(it.version.toString(), it.source, it.preRelease, Path.of(it.home).name) }
        // The /usr/local/go install under the root comes first, then ~/sdk, the fetched toolchain
        // and asdf.
        assertEquals(
            listOf(
                listOf("1.20.3", "go.dev's installer", false, "go"),
                listOf("1.22.1", "~/sdk", false, "go1.22.1"),
                listOf("1.23", "fetched by Go", true, "toolchain@v0.0.1-go1.23rc1.linux-amd64"),
                listOf("1.21.5", "asdf", false, "go"),
            ),
            go,
        )
        val rust = host.findInstalls("rust").map { listOf(it.version.toString(), it.source, it.preRelease) }
        // The default toolchain from settings.toml is labelled as such and listed last.
        assertEquals(
            listOf(listOf("1.75.0", "rustup", false), listOf("1.83.0", "rustup", true), listOf("1.81.0", "rustup (default)", false)),
            rust,
        )
    }
}
