/*
 * Covers several detectors and the LevelWriter paths for TypeScript and Swift, each against a
 * temporary directory. ProjectMarkers finds a file's project root by searching upward from it, and
 * LevelWriter reads and rewrites tsconfig targets and Package.swift versions.
 * VsCodeSettingsDetector pulls tool paths out of a JSONC settings file, and NodeDetector picks a
 * package manager. The host used by level tests is confined to home, bin and root folders inside
 * the temp directory. noRunner answers every command with null, so no real tool is consulted
 * unless a test builds a CachedToolRunner over ProcessRunner.
 */
package app.detect

import com.altatix.projectmodel.ProjectMarkers
import com.altatix.projectmodel.environment.EnvProject
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Project roots (C1), the TypeScript and Swift levels (C3j, C3k), VS Code usages (C2) and Node modules (O9). */
class OtherEcosystemsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Writes text, empty by default, creating parent folders first, and returns the path so a
     * caller can chain on it, for instance to mark it executable.
     */
    private fun write(path: String, text: String = ""): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /**
     * Lists every regular file under root as a path relative to it, the form collectLevels takes
     * names in; use closes the walk stream.
     */
    private fun names(root: String): List<String> =
        dir.resolve(root).let { base -> Files.walk(base).use { s -> s.filter(Files::isRegularFile).map { base.relativize(it).toString() }.toList() } }

    /**
     * Answers every command with null, so levels come only from files and installs found on disk.
     */
    private val noRunner = object : CommandRunner {
        override suspend fun run(path: Path, args: List<String>): String? = null
    }

    /**
     * A host whose home, PATH and root all lie inside the temp directory, so installs on the real
     * machine are not seen.
     */
    private fun host() = HostInstallSource(dir.resolve("home"), mapOf("PATH" to dir.resolve("bin").toString()), dir.resolve("root"))

    @Test
    fun `C1 project root from vcs, workspace, ecosystem claims and glob markers`() {
        Files.createDirectories(dir.resolve("repo/.git"))
        Files.createDirectories(dir.resolve("repo/vendor/lib/.git"))
        write("repo/ws/settings.gradle")
        write("repo/ws/app/build.gradle")
        write("repo/tools/package.json")
        write("repo/tools/a/b/package.json")
        write("repo/net/App.sln")
        write("repo/net/src/App.csproj")
        write("repo/rb/Gemfile")
        val repo = dir.resolve("repo")
        // The boundary defaults to the repo folder; passing null lets the search run without it.
        fun root(from: String, boundary: Path? = repo) = ProjectMarkers.findProjectRoot(repo.resolve(from), boundary)
        // The nested .git in vendor/lib makes that folder the root, ahead of repo.
        assertEquals(repo.resolve("vendor/lib"), root("vendor/lib/src/x.c", null))
        // With no boundary the answer is repo, the folder holding .git; with repo as the boundary
        // the next line gets ws instead, the folder with settings.gradle.
        assertEquals(repo, root("ws/app/Main.kt", null))
        assertEquals(repo.resolve("ws"), root("ws/app/Main.kt"))
        // tools/a/b has a nearer package.json, yet tools is returned.
        assertEquals(repo.resolve("tools"), root("tools/a/b/index.js"))
        // net, holding App.sln, is chosen over net/src, holding App.csproj.
        assertEquals(repo.resolve("net"), root("net/src/Program.cs"))
        // rb/lib was never created; the search still starts there and finds the Gemfile in rb.
        assertEquals(repo.resolve("rb"), root("rb/lib"))
        // With repo as the boundary the result is null, although repo itself holds .git.
        assertNull(root("none/x"))
        // Glob markers such as *.csproj and *.sln are kept in the list as patterns.
        assertTrue(ProjectMarkers.allMarkers.containsAll(listOf("Cargo.toml", "pubspec.yaml", "*.csproj", "Project.toml", "configure.ac", "conanfile.txt", "*.sln")))
    }

    @Test
    fun `C3j TypeScript target inherited through extends, then written`() = runBlocking {
        write("web/app/tsconfig.base.json", "{ \"extends\": \"../node_modules/@tsconfig/node20/tsconfig\" }\n")
        write("web/node_modules/@tsconfig/node20/tsconfig.json", "{ \"compilerOptions\": { \"target\": \"es2020\" } }\n")
        // The installed TypeScript version, 5.4.5, decides which targets are marked supported.
        write("web/node_modules/typescript/package.json", "{ \"version\": \"5.4.5\" }")
        val own = "{\n  \"extends\": [\"@tsconfig/node20/tsconfig.json\", \"./tsconfig.base.json\"],\n  \"compilerOptions\": {\n    \"strict\": true\n  }\n}\n"
        write("web/app/tsconfig.json", own)
        write("web/app/package.json", "{}")
        val project = EnvProject("app", "typescript", "app", "app/package.json")
        val writer = LevelWriter(host(), noRunner)
        val level = writer.collectLevels(dir.resolve("web"), names("web"), project).single()
        // Paths are relative to the web folder passed to collectLevels, and the target
        // app/tsconfig.json sits beside the manifest app/package.json.
        assertEquals(listOf("es2020", "node_modules/@tsconfig/node20/tsconfig.json", 1, "app/tsconfig.json"), listOf(level.current, level.sourceFile, level.line, level.target))
        val options = level.options.associateBy { it.value }
        // es2022 is accepted under 5.4.5; es2024 is not.
        assertEquals(listOf(true, false), listOf(options.getValue("es2022").supported, options.getValue("es2024").supported))
        assertEquals("Needs TypeScript 5.7 or newer; 5.4.5 is installed", options.getValue("es2024").description)
        // The new target is inserted as the first key of compilerOptions, on its own line, with
        // the existing indent and a trailing comma.
        assertEquals(own.replace("\"strict\"", "\"target\": \"es2022\",\n    \"strict\""), writer.writeValue(project, level, "es2022", own))
    }

    @Test
    fun `C3k Swift tools version and language mode, read and written without swiftc`() = runBlocking {
        val manifest = "// swift-tools-version: 5.9\nimport PackageDescription\n\nlet package = Package(\n    name: \"Kit\",\n    swiftLanguageVersions: [.v4, .v5]\n)\n"
        write("kit/Package.swift", manifest)
        val project = EnvProject("kit", "swift", "", "Package.swift")
        val writer = LevelWriter(host(), noRunner)
        val levels = writer.collectLevels(dir.resolve("kit"), names("kit"), project).associateBy { it.key }
        val tools = levels.getValue("swift-tools")
        val mode = levels.getValue("swift")
        // The mode read from [.v4, .v5] is 5.
        assertEquals(listOf("5.9", 1, "5"), listOf(tools.current, tools.line, mode.current))
        // Without a compiler to bound them, the tools options run from 5.0 to 6.4.
        assertEquals(listOf("5.0", "6.4"), listOf(tools.options.first().value, tools.options.last().value))
        assertEquals(listOf("4", "4.2", "5", "6"), mode.options.map { it.value })
        // Even without swiftc, some modes are left unknown (null) while others are marked
        // unsupported.
        assertEquals(listOf(null, false), mode.options.map { it.supported }.distinct())
        assertEquals(manifest.replace("5.9", "6.0"), writer.writeValue(project, tools, "6.0", manifest))
        // Writing 4.2 replaces the whole list with one entry, .v4_2.
        assertEquals(manifest.replace("[.v4, .v5]", "[.v4_2]"), writer.writeValue(project, mode, "4.2", manifest))
    }

    @Test
    fun `C3k swiftc on PATH decides the tools options and the modes it takes`() = runBlocking {
        // The fake swiftc answers --version with 6.1 and, for any other call, lists the language
        // modes it accepts.
        write("bin/swiftc", "#!/bin/sh\nif [ \"$1\" = --version ]; then echo 'Swift version 6.1 (swift-6.1-RELEASE)'; exit 0; fi\n" +
            "echo \"error: invalid value 'wtfcode-probe' in '-language-mode'\"\necho \"note: valid arguments to '-language-mode' are '4', '4.2', '5', and '6'\"\nexit 1\n")
            .toFile().setExecutable(true)
        write("kit/Package.swift", "// swift-tools-version:5.10\nlet package = Package(name: \"Kit\")\n")
        // coroutineScope waits for every coroutine the cached runner launches in it before the
        // levels are returned.
        val levels = coroutineScope {
            val runner = CachedToolRunner(ProcessRunner(), this)
            LevelWriter(host(), runner).collectLevels(dir.resolve("kit"), listOf("Package.swift"), EnvProject("kit", "swift", "", "Package.swift"))
        }.associateBy { it.key }
        val tools = levels.getValue("swift-tools").options.associate { it.value to it.supported }
        // With swiftc 6.1 present, 5.10 and 6.1 are supported and 6.2 is not, while the list still
        // runs to 6.4.
        assertEquals(listOf(true, true, false, "6.4"), listOf(tools["5.10"], tools["6.1"], tools["6.2"], tools.keys.last()))
        val mode = levels.getValue("swift")
        // Package.swift sets no mode, so the current 5 comes from tools version 5.10, as the note
        // states.
        assertEquals(listOf("5", "Set nowhere: the tools version's own mode applies"), listOf(mode.current, mode.note))
        // The compiler takes all four modes, but 6 is still marked false, and its description
        // gives the tools version as the reason.
        assertEquals(listOf("4 true", "4.2 true", "5 true", "6 false"), mode.options.map { "${it.value} ${it.supported}" })
        assertEquals("Needs swift-tools-version 6.0 or newer", mode.options.last().description)
    }

    /**
     * Each refusal is a WriteException whose message names the problem.
     */
    @Test
    fun `level writes refuse unoffered values and files they cannot place the value in`() = runBlocking {
        write("kit/Package.swift", "// swift-tools-version:6.0\nlet package = Package(name: \"Kit\")\n")
        val project = EnvProject("kit", "swift", "", "Package.swift")
        val writer = LevelWriter(host(), noRunner)
        val mode = writer.collectLevels(dir.resolve("kit"), listOf("Package.swift"), project).single { it.key == "swift" }
        // 7 is not among the offered options.
        assertEquals("Swift language mode cannot be 7 here.", assertThrows<WriteException> { writer.writeValue(project, mode, "7", "") }.message)
        // The text has the tools comment but no Package( call.
        assertEquals("Package.swift makes no Package to set the mode in.", assertThrows<WriteException> { writer.writeValue(project, mode, "6", "// swift-tools-version:6.0\n") }.message)
        // Null text stands for a target file that does not exist.
        assertEquals("Package.swift is not there to write the Swift language mode into.", assertThrows<WriteException> { writer.writeValue(project, mode, "6", null) }.message)
        // A Swift response copied into a TypeScript one with a single ES2022 option, which reaches
        // the tsconfig writer without reading any tsconfig.
        val ts = mode.copy(key = "typescript", target = "tsconfig.json", options = listOf(mode.options.first().copy(value = "ES2022")))
        val node = EnvProject("web", "node", "", "package.json")
        assertEquals("tsconfig.json could not be read as JSON.", assertThrows<WriteException> { writer.writeValue(node, ts, "ES2022", "[") }.message)
        // An empty object gets a compilerOptions block created around the target.
        assertEquals("{ \"compilerOptions\": { \"target\": \"ES2022\" } }", writer.writeValue(node, ts, "ES2022", "{}"))
    }

    @Test
    fun `C2 VS Code settings give the default runtime, Go root and interpreter`() {
        // JSONC: a line comment and trailing commas, both of which the detector must accept.
        write("ws/.vscode/settings.json", """
            {
              // JSONC
              "java.configuration.runtimes": [
                { "name": "JavaSE-17", "path": "/opt/jdk17" },
                { "name": "JavaSE-21", "path": "~/jdks/21", "default": true },
              ],
              "java.import.gradle.java.home": "/opt/jdk17",
              "go.goroot": "${'$'}{workspaceFolder}/go",
              "python.defaultInterpreterPath": ".venv/bin/python",
            }
        """.trimIndent())
        val home = dir.resolve("home")
        // home is what ~ in a path expands to.
        val context = UsageContext("maven", "app", PathUtils(dir.resolve("ws"), names("ws")), dir.resolve("ws"), home, emptyMap())
        val usages = VsCodeSettingsDetector().findUsages(context)
        assertEquals(
            listOf("jdk ${home.resolve("jdks/21")} 3", "go ${dir.resolve("ws/go")} 8", "python ${dir.resolve("ws/.venv/bin/python")} 9"),
            usages.map { "${it.kind} ${it.home} ${it.line}" },
        )
        // Every usage points at the same file, given relative to ws.
        assertEquals(setOf(".vscode/settings.json"), usages.map { it.file }.toSet())
    }

    /**
     * The packageManager field wins over lockfiles, a lockfile decides when the field is missing
     * or unknown, and npm is the fallback.
     */
    @Test
    fun `O9 Node module manager from packageManager, else the lockfile, else npm`() {
        write("repo/web/package.json", "{\n\t\"name\": \"web\",\n\t\"packageManager\": \"pnpm@9.0.0\"\n}")
        write("repo/web/yarn.lock")
        write("repo/api/package.json", "{ \"packageManager\": \"bogus@1\" }")
        write("repo/api/bun.lockb")
        write("repo/api/package-lock.json")
        write("repo/cli/package.json", "{}")
        write("repo/gen/package.json", "{\n\t\"scripts\": {\n\t\t\"build\": \"tsc\"\n\t},\n\t\"packageManager\": \"yarn@4.5.0\"\n}")
        val repo = dir.resolve("repo")
        // Each call detects one subfolder of repo, passing both repo and the subfolder.
        fun detect(sub: String) = NodeDetector().detect(DetectionContext(repo, repo.resolve(sub)))
        val web = detect("web")!!
        // web also has yarn.lock, but packageManager still picks pnpm, and both files are listed
        // as markers.
        assertEquals(listOf("web", "pnpm", "pnpm", setOf("package.json", "yarn.lock")), listOf(web.root, web.toolchain, web.build, web.markers))
        assertEquals("node: Node packageManager field", web.source)
        // bogus is not a known manager; bun.lockb is chosen over package-lock.json.
        assertEquals("node: lockfile bun.lockb", detect("api")!!.source)
        assertEquals("npm", detect("cli")!!.toolchain)
        // packageManager is found even when it follows a nested scripts object.
        assertEquals("yarn", detect("gen")!!.toolchain)
        // A folder with no package.json gives null.
        assertNull(detect("none"))
    }
}
