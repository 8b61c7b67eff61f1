/*
 * Feeds each ecosystem's parser text that is first written to, and read back from, a temporary
 * directory. It then compares the parsed model with literal expectations, usually flattened into
 * strings so one assertion covers names, versions and line numbers. Most parsers take the text
 * alone, but the Flutter pin lookup also takes a directory and a PathUtils view, and the solution
 * parser takes the file name. Line numbers in the expectations count from 1 within each trimmed
 * sample.
 */
package com.altatix.projectmodel

import app.detect.LaunchSettingsParser
import app.detect.PathUtils
import app.detect.RakefileTaskScanner
import app.detect.SolutionParser
import com.altatix.projectmodel.dart.FlutterPins
import com.altatix.projectmodel.dart.Pubspec
import com.altatix.projectmodel.dotnet.MsBuildProject
import com.altatix.projectmodel.julia.JuliaManifest
import com.altatix.projectmodel.julia.JuliaProject
import com.altatix.projectmodel.node.ScriptConfig
import com.altatix.projectmodel.php.ComposerManifest
import com.altatix.projectmodel.r.RDescription
import com.altatix.projectmodel.r.RenvLock
import com.altatix.projectmodel.ruby.Gemfile
import com.altatix.projectmodel.ruby.GemfileLock
import com.altatix.projectmodel.swift.SwiftPackageManifest
import com.altatix.projectmodel.swift.TuistProject
import com.altatix.projectmodel.swift.TuistWorkspace
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The project models of the other ecosystems (O1-O8) on files the tests write. */
class OtherLanguageModelsTest {
    @TempDir
    lateinit var dir: Path

    /** Writes [text] at [path] and reads it back, as a caller reading the project would. */
    private fun file(path: String, text: String): String =
        dir.resolve(path).let { Files.createDirectories(it.parent); Files.writeString(it, text); Files.readString(it) }

    @Test
    fun `O1 Swift package, Tuist project and workspace`() {
        val manifest = SwiftPackageManifest.parse(file("Package.swift", """
            // swift-tools-version: 5.9
            import PackageDescription
            let package = Package(
                name: "Kit",
                products: [.library(name: "Kit", targets: ["Kit"])],
                dependencies: [.package(url: "https://example.com/a.git", from: "1.2.0")],
                targets: [
                    .target(name: "Kit", dependencies: ["Core", .product(name: "A", package: "a")]),
                    .testTarget(name: "KitTests", dependencies: [.target(name: "Kit")]),
                ]
            )
        """.trimIndent()))
        assertEquals("Kit", manifest.name)
        assertEquals(listOf("library Kit [Kit] 5"), manifest.products.map { "${it.kind} ${it.name} ${it.targets} ${it.line}" })
        assertEquals(listOf("https://example.com/a.git 1.2.0 6"), manifest.dependencies.map { "${it.url} ${it.version} ${it.line}" })
        // A bare string dependency has no package, .product(name:package:) carries one, and
        // .target(name:) in the test target reads as a plain Kit dependency.
        assertEquals(
            listOf("target Kit [Core null, A a]", "testTarget KitTests [Kit null]"),
            manifest.targets.map { t -> "${t.kind} ${t.name} ${t.dependencies.map { "${it.name} ${it.packageName}" }}" },
        )
        val project = TuistProject.parse(file("Project.swift", """
            import ProjectDescription
            let project = Project(
                name: "App",
                settings: .settings(configurations: [.debug(name: "Dev"), .debug(name: .configuration("Beta"))]),
                targets: [
                    .target(name: "App", destinations: .iOS, product: .app, bundleId: "a",
                            deploymentTargets: .iOS("17.0"),
                            dependencies: [.target(name: "Core"), .project(target: "Net", path: "//Modules/Net"), .external(name: "Alamofire")]),
                    .target(name: "Core", destinations: [.iPhone, .iPad], product: .framework, bundleId: "c"),
                ]
            )
        """.trimIndent()))!!
        // Both .debug(name:) forms count: the plain string and .configuration("Beta").
        assertEquals(listOf("Dev", "Beta"), project.debugConfigurations)
        assertEquals(
            listOf("App app [iOS] 17.0 6", "Core framework [iPhone, iPad] null 9"),
            project.targets.map { "${it.name} ${it.product} ${it.destinations} ${it.minimumIos} ${it.line}" },
        )
        // The leading // of the project path is stripped and recorded as fromRoot.
        assertEquals(
            listOf("target Core null false", "project Net Modules/Net true", "external Alamofire null false"),
            project.targets.first().dependencies.map { "${it.kind} ${it.name} ${it.path} ${it.fromRoot}" },
        )
        assertEquals("Main", TuistWorkspace.parse(file("Workspace.swift", "import ProjectDescription\nlet w = Workspace(name: \"Main\", projects: [\"App\"])\n"))?.name)
    }

    @Test
    fun `O2 pubspec and the nearest Flutter pin`() {
        val pubspec = Pubspec.parse(file("app/pubspec.yaml", """
            name: app
            environment:
              sdk: ^3.5.0
              flutter: ">=3.24.0"
            resolution: workspace
            dependencies:
              flutter:
                sdk: flutter
              http: ^1.2.0
            dev_dependencies:
              lints: ^4.0.0
            executables:
              app_cli: main
              tool:
        """.trimIndent()))!!
        assertEquals(listOf("app", "^3.5.0", 3, ">=3.24.0", 4, 7, true), listOf(pubspec.name, pubspec.dartSdk?.value, pubspec.dartSdk?.line, pubspec.flutterSdk?.value, pubspec.flutterSdk?.line, pubspec.flutter, pubspec.inWorkspace))
        // An executable with no value, such as tool:, maps to its own name.
        assertEquals(listOf(setOf("flutter", "http"), setOf("lints"), mapOf("app_cli" to "main", "tool" to "tool")), listOf(pubspec.dependencies, pubspec.devDependencies, pubspec.executables))
        file("app/.fvmrc", "{\n  \"flutter\": \"3.24.3\"\n}\n")
        file(".tool-versions", "flutter 3.19.0\n")
        val view = PathUtils(dir, listOf("app/pubspec.yaml", "app/.fvmrc", ".tool-versions"))
        val pin = FlutterPins.resolve("app", view)!!
        assertEquals(listOf("3.24.3", true, "app/.fvmrc", 2), listOf(pin.version.value, pin.fvm, pin.version.evidence.file, pin.version.evidence.line))
        // From the root, only .tool-versions is seen, so fvm is false.
        val mise = FlutterPins.resolve("", view)!!
        assertEquals(listOf("3.19.0", false), listOf(mise.version.value, mise.fvm))
    }

    @Test
    fun `O3 project file, central versions, solutions and launch profiles`() {
        // The sample starts with a byte order mark, which the parser is expected to get past.
        val csproj = MsBuildProject.parse(file("src/App/App.csproj", """
            ${'\uFEFF'}<Project Sdk="Microsoft.NET.Sdk.Web">
              <PropertyGroup>
                <TargetFrameworks>net8.0; net9.0;</TargetFrameworks>
                <AssemblyName>App</AssemblyName>
              </PropertyGroup>
              <ItemGroup>
                <PackageReference Include="Serilog" VersionOverride="4.0.0" Version="3.0.0" />
                <PackageReference Include="Analyzers"><PrivateAssets>all</PrivateAssets></PackageReference>
                <ProjectReference Include="..\Core\Core.csproj" />
              </ItemGroup>
            </Project>
        """.trimIndent()))!!
        // TargetFrameworks is split on semicolons, with spaces trimmed and the trailing empty
        // entry dropped. The Web SDK makes the project web and runnable.
        assertEquals(listOf(listOf("net8.0", "net9.0"), "App", true, true, false), listOf(csproj.frameworks, csproj.assemblyName, csproj.runnable, csproj.web, csproj.test))
        // VersionOverride 4.0.0 beats Version 3.0.0. PrivateAssets all marks Analyzers as a
        // development package, with no version.
        assertEquals(listOf("Serilog 4.0.0 7 false", "Analyzers null 8 true"), csproj.packages.map { "${it.name} ${it.version} ${it.line} ${it.development}" })
        // Backslashes in the reference path become slashes.
        assertEquals(listOf("../Core/Core.csproj 9"), csproj.references.map { "${it.path} ${it.line}" })
        // A central version may be given as an attribute or as a child Version element.
        assertEquals(
            mapOf("Serilog" to "3.1.0", "xunit" to "2.9.0"),
            MsBuildProject.readPackageVersions(file("Directory.Packages.props", "<Project><ItemGroup>\n<PackageVersion Include=\"Serilog\" Version=\"3.1.0\" />\n<PackageVersion Include=\"xunit\"><Version>2.9.0</Version></PackageVersion>\n</ItemGroup></Project>")),
        )
        val sln = "Microsoft Visual Studio Solution File, Format Version 12.00\n" +
            "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"src\\App\\App.csproj\", \"{1}\"\nEndProject\n" +
            "Project(\"{2150E333-8FDC-42A3-9474-1A3956D46DE8}\") = \"docs\", \"docs\", \"{2}\"\nEndProject\n"
        assertEquals(listOf("src/App/App.csproj 2"), SolutionParser.parseSolution("App.sln", file("App.sln", sln)).map { "${it.path} ${it.line}" })
        val slnx = "<Solution>\n  <Project Path=\"src/App/App.csproj\" />\n  <Folder Name=\"/tests/\">\n    <Folder Name=\"/tests/unit/\">\n      <Project Path=\"tests\\Unit\\Unit.csproj\" />\n    </Folder>\n  </Folder>\n</Solution>\n"
        // Projects inside nested Folder elements are found too, with backslashes turned into
        // slashes.
        assertEquals(listOf("src/App/App.csproj 2", "tests/Unit/Unit.csproj 5"), SolutionParser.parseSolution("App.slnx", file("App.slnx", slnx)).map { "${it.path} ${it.line}" })
        val launch = LaunchSettingsParser.parseLaunchProfiles(file("src/App/Properties/launchSettings.json", """
            {
              "profiles": {
                "http": { "commandName": "Project", "applicationUrl": "http://localhost:5000" },
                "IIS Express": { "commandName": "IISExpress" },
                "worker": { "commandName": "Project", "applicationUrl": "" }
              }
            }
        """.trimIndent()))
        assertEquals(listOf("http http://localhost:5000 3", "worker null 5"), launch.map { "${it.name} ${it.url} ${it.line}" })
    }

    @Test
    fun `O4 Julia project and manifest`() {
        val project = JuliaProject.fromToml(file("Project.toml", """
            name = "Pkg"
            version = "0.1.0"
            [deps]
            JSON = "682c06a0-de6a-54ab-a142-c8b1cf79cde6"
            [compat]
            JSON = "0.21"
            julia = "1.10"
            [extras]
            Test = "8dfed614-e22c-5e08-85e1-65c5234f0b40"
            Other = "00000000-0000-0000-0000-000000000000"
            [targets]
            test = ["Test"]
        """.trimIndent()))!!
        // juliaLine 7 is the julia row under [compat].
        assertEquals(listOf("Pkg", "0.1.0", "1.10", 7), listOf(project.name, project.version, project.julia, project.juliaLine))
        assertEquals(listOf("JSON 0.21 4 false", "Test null 9 true"), project.dependencies.map { "${it.name} ${it.compat} ${it.line} ${it.test}" })
        // A file broken by an unclosed quote is no project, not one without dependencies.
        assertNull(JuliaProject.fromToml("name = \"Pkg\"\nversion = \"0.1.0\n[deps]\nJSON = \"682c06a0-de6a-54ab-a142-c8b1cf79cde6\"\n"))
        val v2 = JuliaManifest.parse(file("Manifest.toml", """
            julia_version = "1.10.2"
            manifest_format = "2.0"
            [[deps.JSON]]
            deps = ["Dates", "Mmap"]
            version = "0.21.4"
            [[deps.Dates]]
            [deps.Dates.deps]
            Printf = "de0858da-6303-5e67-8744-51eddeeeb8d7"
        """.trimIndent()))!!
        assertEquals("1.10.2", v2.julia)
        // Format 2 keys packages as [[deps.Name]], and dependencies may be a list or a
        // [deps.Name.deps] table. Dates has no version here, so it reads as null.
        assertEquals(listOf("JSON 0.21.4 [Dates, Mmap]", "Dates null [Printf]"), v2.packages.map { "${it.name} ${it.version} ${it.dependencies}" })
        // The older layout uses top-level [[Name]] tables.
        val v1 = JuliaManifest.parse("[[JSON]]\ndeps = [\"Dates\"]\nversion = \"0.21.4\"\n")!!
        assertEquals(listOf("JSON 0.21.4 [Dates]"), v1.packages.map { "${it.name} ${it.version} ${it.dependencies}" })
    }

    @Test
    fun `O5 composer manifest, O6 R description and renv lock`() {
        val composer = ComposerManifest.parse(file("composer.json", """
            {
              "name": "acme/app",
              "require": { "php": "^8.2", "ext-json": "*", "laravel/framework": "^11.0" },
              "require-dev": { "phpunit/phpunit": "^11" },
              "scripts": { "test": ["@php artisan test", "phpstan"], "empty": [] },
              "scripts-descriptions": { "test": "Runs the tests" }
            }
        """.trimIndent()))!!
        // The php requirement is pulled out as its own field.
        assertEquals(listOf("acme/app", "^8.2"), listOf(composer.name, composer.php?.constraint))
        // php and the ext-json extension are left out of requires, and each entry keeps its table
        // name and line.
        assertEquals(listOf("require laravel/framework ^11.0 3", "require-dev phpunit/phpunit ^11 4"), composer.requires.map { "${it.table} ${it.name} ${it.constraint} ${it.line}" })
        // The empty script list is dropped, and the description is joined to its script by name.
        assertEquals(listOf("test [@php artisan test, phpstan] Runs the tests 5"), composer.scripts.map { "${it.name} ${it.commands} ${it.description} ${it.line}" })
        val description = RDescription.parseDescription(file("DESCRIPTION", """
            Package: tidy
            Version: 1.0.0
            Title: A Tidy
                Package
            Depends: R (>= 4.1.0)
            Imports:
                dplyr (>= 1.1.0),
                rlang
            Suggests: testthat
        """.trimIndent()))
        assertEquals(listOf("tidy", "1.0.0", "A Tidy Package", ">= 4.1.0", 5), listOf(description.name, description.version, description.title, description.r, description.rLine))
        // Entries on continuation lines take their own lines, 7 and 8, and the field they fall
        // under.
        assertEquals(listOf("dplyr >= 1.1.0 Imports 7", "rlang null Imports 8", "testthat null Suggests 9"), description.dependencies.map { "${it.name} ${it.constraint} ${it.field} ${it.line}" })
        val lock = RenvLock.parseLock(file("renv.lock", """
            { "R": { "Version": "4.4.1" },
              "Packages": { "dplyr": { "Package": "dplyr", "Version": "1.1.4", "Source": "Repository", "Requirements": ["R", "rlang"] } } }
        """.trimIndent()))!!
        assertEquals(listOf("4.4.1", "dplyr 1.1.4 Repository [R, rlang]"), listOf(lock.r) + lock.packages.map { "${it.name} ${it.version} ${it.source} ${it.requirements}" })
    }

    @Test
    fun `O7 Gemfile, lockfile and Rakefile tasks`() {
        val gemfile = Gemfile.parse(file("Gemfile", """
            source "https://rubygems.org"
            ruby "3.3.0"
            gemspec
            gem "rails", "~> 7.1", "< 8"
            gem "pry", group: :development
            group :test, :development do
              gem "rspec"
            end
            gem "local_gem", path: "vendor/local_gem"
            if ENV["CI"]
              gem "simplecov"
            end
            gem "dotenv" unless ENV["PROD"]
        """.trimIndent()))
        // ruby pairs the version with its line, and a bare gemspec sets the flag.
        assertEquals(listOf("3.3.0" to 2, true), listOf(gemfile.ruby, gemfile.gemspec))
        // Several requirements are joined with ", ", and both group: and group blocks supply
        // groups. path: marks a gem as local. Gems under if or unless are still listed, with no
        // groups.
        assertEquals(
            listOf("rails ~> 7.1, < 8 [] 4 false", "pry null [development] 5 false", "rspec null [test, development] 7 false",
                "local_gem null [] 9 true", "simplecov null [] 11 false", "dotenv null [] 13 false"),
            gemfile.gems.map { "${it.name} ${it.requirement} ${it.groups} ${it.line} ${it.local}" },
        )
        val lock = GemfileLock.parse(file("Gemfile.lock", """
            PATH
              remote: vendor/local_gem
              specs:
                local_gem (0.1.0)

            GEM
              remote: https://rubygems.org/
              specs:
                nokogiri (1.16.0-x86_64-linux)
                  racc (~> 1.4)
                racc (1.7.3)

            DEPENDENCIES
              local_gem!
              nokogiri (>= 1.15)

            RUBY VERSION
               ruby 3.3.0p0

            BUNDLED WITH
               2.5.3
        """.trimIndent()))
        // Specs in the PATH section are local, and the suffix after 1.16.0 is dropped. Indented
        // lines below a spec become name and constraint pairs.
        assertEquals(
            listOf("local_gem 0.1.0 [] true", "nokogiri 1.16.0 [(racc, ~> 1.4)] false", "racc 1.7.3 [] false"),
            lock.specs.map { "${it.name} ${it.version} ${it.dependencies} ${it.local}" },
        )
        // The ! after local_gem is dropped and it has no constraint; ruby 3.3.0p0 reads as 3.3.0.
        assertEquals(listOf(listOf("local_gem" to null, "nokogiri" to ">= 1.15"), "3.3.0", "2.5.3"), listOf(lock.dependencies, lock.ruby, lock.bundler))
        val tasks = RakefileTaskScanner.loadTasks(file("Rakefile", """
            require "bundler/gem_tasks"
            require "rspec/core/rake_task"
            RSpec::Core::RakeTask.new(:spec)
            desc "Run the \"linters\""
            task lint: [:spec]
            namespace :db do
              desc "Migrate"
              task :migrate
              namespace "seed" do
                multitask :all
              end
            end
            task default: :spec
        """.trimIndent()))
        // Requiring bundler/gem_tasks adds build, install and release, and RakeTask.new(:spec)
        // adds spec. Namespaces prefix names with colons, including the string form and multitask.
        assertEquals(listOf("build", "install", "release", "spec", "lint", "db:migrate", "db:seed:all", "default"), tasks.map { it.name })
        assertEquals(listOf(1, 1, 1, 3, 5, 8, 10, 13), tasks.map { it.line })
        // A desc applies only to the next task, with its escaped quotes unescaped.
        assertEquals(listOf(null, "Run the \"linters\"", "Migrate", null, null), tasks.drop(3).map { it.description })
    }

    @Test
    fun `O8 JS and TS config literals through exports, calls, wrappers and names`() {
        val vite = ScriptConfig.fromSource("typescript", file("vite.config.ts", """
            import { defineConfig } from "vite"
            const server = { port: "5173", host: `0.0.0.0` }
            export default defineConfig({
              root: "src",
              "base": '/app/',
              server,
              build: { outDir: "dist\\out" },
              plugins: [],
            }) satisfies object
        """.trimIndent()))!!
        // Only direct string values count. server, given by shorthand, and the empty plugins array
        // appear in keys but not in strings.
        assertEquals(mapOf("root" to "src", "base" to "/app/"), vite.strings)
        // The source's escaped backslash reads as a single backslash in the value.
        assertEquals(mapOf("outDir" to "dist\\out"), vite.objects.getValue("build").strings)
        assertEquals(setOf("root", "base", "server", "build", "plugins"), vite.keys)
        val cjs = ScriptConfig.fromSource("javascript", file("app.config.js", """
            const base = { name: `app`, [computed]: "x", ...rest }
            const config = (base)
            module.exports = config
        """.trimIndent()))!!
        // The template literal counts as a string, and the computed key and spread are skipped.
        // The parenthesized name resolves through config to base.
        assertEquals(ScriptConfig(mapOf("name" to "app"), emptyMap(), setOf("name")), cjs)
        // Python source and an unclosed object literal both give null.
        assertTrue(ScriptConfig.fromSource("python", "x = 1") == null && ScriptConfig.fromSource("javascript", "module.exports = {") == null)
    }
}
