package app.detect

import com.altatix.projectmodel.nativebuild.CppServerOptions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime

/** N1, N3-N8, N10: the native build models, each over files written into [dir]. */
class NativeBuildsTest {
    @TempDir
    lateinit var dir: Path

    private fun files(vararg entries: Pair<String, String>): PathUtils {
        for ((name, text) in entries) {
            Files.createDirectories(dir.resolve(name).parent)
            Files.writeString(dir.resolve(name), text)
        }
        return PathUtils(dir, Files.walk(dir).use { s -> s.filter(Files::isRegularFile).map { dir.relativize(it).joinToString("/") }.toList() })
    }

    @Test
    fun cmakeBuildModelReadsPresetsAndFileApiTargets() {
        val reply = "out/dev/.cmake/api/v1/reply"
        val paths = files(
            "CMakeLists.txt" to "cmake_minimum_required(VERSION 3.20)\nproject(demo CXX)\nadd_executable(app main.cpp)\n",
            "CMakePresets.json" to """{"version": 6, "configurePresets": [
                {"name": "base", "hidden": true, "binaryDir": "${'$'}{sourceDir}/out/${'$'}{presetName}",
                 "cacheVariables": {"CMAKE_BUILD_TYPE": "Debug", "TOOLS": "${'$'}env{TOOLS_DIR}/bin"}},
                {"name": "dev", "inherits": "base", "displayName": "Dev build"}],
              "buildPresets": [{"name": "dev-build", "configurePreset": "dev"}]}""",
            "$reply/index-2024.json" to """{"reply": {"codemodel-v2": {"jsonFile": "codemodel-v2-1.json"}}}""",
            "$reply/codemodel-v2-1.json" to """{"paths": {"source": "${dir.toString().replace("\\", "\\\\")}"},
                "configurations": [{"name": "Debug", "targets": [{"jsonFile": "target-app.json"}, {"jsonFile": "target-lib.json"}]}]}""",
            "$reply/target-app.json" to """{"name": "app", "type": "EXECUTABLE", "artifacts": [{"path": "app"}],
                "backtrace": 0, "backtraceGraph": {"nodes": [{"file": 0, "line": 3}], "files": ["CMakeLists.txt"]}}""",
            "$reply/target-lib.json" to """{"name": "lib", "type": "STATIC_LIBRARY"}""",
        )
        val resolver = CMakeBuildResolver("")
        val presets = resolver.loadPresets(paths, mapOf("TOOLS_DIR" to "/opt/tools"))
        val dev = presets.configure.single()
        assertEquals(listOf("dev", "Dev build", "out/dev", "/opt/tools/bin"), listOf(dev.name, dev.label, dev.path, dev.cacheVariables["TOOLS"]))
        assertEquals("dev", presets.build.single().configurePreset)

        val tree = resolver.primaryTree(paths, presets)!!
        assertEquals("dev", tree.preset?.name)
        val targets = resolver.readTargets(paths, tree)
        assertEquals(listOf("app", "lib"), targets.map { it.name })
        assertEquals(dir.resolve("out/dev/app"), targets[0].executable)
        assertEquals("CMakeLists.txt" to 3, targets[0].file to targets[0].line)
        assertNull(targets[1].file)
        assertEquals(listOf("--build", "out/dev", "--config", "Debug", "--target", "app"), targets[0].buildArgs())

        assertEquals(
            listOf(
                listOf("cmake", "-E", "make_directory", "out/dev/.cmake/api/v1/query"),
                listOf("cmake", "-E", "touch", "out/dev/.cmake/api/v1/query/codemodel-v2"),
                listOf("cmake", "--preset", "dev", "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON"),
            ),
            resolver.presetConfigureArgs("cmake", dev),
        )
        assertEquals(
            listOf("cmake", "-S", ".", "-B", "build", "-DCMAKE_EXPORT_COMPILE_COMMANDS=ON", "-DCMAKE_BUILD_TYPE=Debug"),
            resolver.configureArgs("cmake", true, null).last(),
        )
        assertFalse(resolver.isConfigured(paths))
    }

    @Test
    fun cmakeToolchainIsConansOnlyWithAManifestAndNoneWhenOneIsSet() {
        val resolver = CMakeBuildResolver("")
        files("CMakeLists.txt" to "project(demo)\n", "build/conan_toolchain.cmake" to "", "vcpkg.json" to "{}")
        val vcpkg = Files.createDirectories(dir.resolveSibling("${dir.fileName}-vcpkg").resolve("scripts/buildsystems"))
        Files.writeString(vcpkg.resolve("vcpkg.cmake"), "")
        val vcpkgRoot = vcpkg.parent.parent
        // No conanfile: the Conan toolchain file alone is not used, vcpkg's is.
        assertEquals("vcpkg", resolver.findToolchain(files(), vcpkgRoot, emptyMap())?.manager)
        val conan = resolver.findToolchain(files("conanfile.txt" to "[requires]\nzlib/1.3\n"), vcpkgRoot, emptyMap())
        assertEquals("build/conan_toolchain.cmake" to "conan", conan?.file to conan?.manager)
        assertNull(resolver.findToolchain(files(), vcpkgRoot, mapOf("CMAKE_TOOLCHAIN_FILE" to "x.cmake")))
        val set = files("CMakeLists.txt" to "set(CMAKE_TOOLCHAIN_FILE \"t.cmake\")\nproject(demo)\n")
        assertNull(resolver.findToolchain(set, vcpkgRoot, emptyMap()))
    }

    @Test
    fun buck2TargetsComeFromTheBuildFilesOfEachCell() {
        val fs = files(
            ".buckconfig" to "[cells]\n  root = .\n  lib = third/lib\n\n[buildfile]\n  name = BUCK\n",
            "BUCK" to "cxx_binary(name = \"app\", srcs = [\"a.cpp\"])\nload(\"//:x.bzl\", \"y\")\n",
            "src/BUCK" to "native.cxx_test(\n    name = \"unit\",\n)\nx = cxx_library(name = \"hidden\")\n",
            "third/lib/BUCK" to "cxx_library(name = \"core\")\n",
            "third/lib/.buckconfig" to "",
            "vendor/.buckroot" to "",
            "vendor/BUCK" to "cxx_library(name = \"skipped\")\n",
        )
        val scanner = Buck2TargetScanner("")
        val targets = scanner.loadTargets(fs)
        assertEquals(
            listOf("root//:app build 1", "root//src:unit test 1", "lib//:core build 1"),
            targets.map { "${it.label} ${it.verb} ${it.line}" },
        )
        assertEquals("cxx_test", targets[1].kind)
        assertTrue(Buck2TargetScanner.isRootMarker(".buckconfig", fs))
        assertFalse(Buck2TargetScanner.isRootMarker("third/lib/.buckconfig", fs))
    }

    @Test
    fun mesonBuildDirsTargetsAndTests() {
        val info = "builddir/meson-info"
        files(
            "meson.build" to "project('demo', 'c')\n",
            "sub/meson.build" to "executable('app', 'a.c')\n",
            "$info/meson-info.json" to """{"directories": {"source": "${dir.toString().replace("\\", "\\\\")}"}}""",
            "$info/intro-targets.json" to """[
                {"name": "app", "id": "app@exe", "type": "executable", "defined_in": "$dir/meson.build", "filename": ["$dir/builddir/app"]},
                {"name": "util", "id": "u1", "type": "static library", "defined_in": "$dir/a/meson.build", "filename": []},
                {"name": "util", "id": "u2", "type": "shared library", "defined_in": "$dir/b/meson.build", "filename": []}]""",
            "$info/intro-tests.json" to """[{"name": "unit", "suite": ["demo", "fast"]}, {"name": "unit"}, {"name": "-x"}]""",
            "other/meson-info/meson-info.json" to """{"directories": {"source": "/elsewhere"}}""",
            "broken/meson-info/meson-info.json" to """{"version": 1}""",
        )
        val paths = files()
        val scanner = MesonBuildScanner("")
        val build = scanner.findLatestBuild(paths)!!
        assertEquals(listOf("builddir"), scanner.findBuilds(paths).map { it.name })
        val targets = scanner.readTargets(paths, build)
        assertEquals(listOf("app", "a/util:static_library", "b/util:shared_library"), targets.map { it.spec })
        assertEquals(dir.resolve("builddir/app") to "meson.build", targets[0].executable to targets[0].file)
        assertEquals(listOf("unit" to listOf("demo", "fast")), scanner.readTests(paths, build).map { it.name to it.suites })
        assertEquals(listOf("meson", "setup", "--reconfigure", "builddir"), MesonBuildScanner.reconfigureArgs("meson", build))
        // A meson.build under another one is a subdir() of it, not a project of its own.
        assertTrue(MesonBuildScanner.isTopLevelBuild("meson.build", paths))
        assertFalse(MesonBuildScanner.isTopLevelBuild("sub/meson.build", paths))
    }

    @Test
    fun xmakeTargetsFollowIncludes() {
        val fs = files(
            "xmake.lua" to "includes(\"lib\", \"tools/*.lua\")\ntarget(\"app\")\n    set_kind(\"binary\")\n    add_deps(\"core\")\ntarget_end()\n",
            "lib/xmake.lua" to "target(\"core\", { kind = \"static\" })\noption(\"x\")\ntarget(\"app\")\n",
            "sub/xmake.lua" to "",
        )
        assertEquals(listOf("xmake.lua", "lib/xmake.lua"), XmakeTargetScanner.findIncludedFiles("xmake.lua", fs))
        val targets = XmakeTargetScanner.findTargets("xmake.lua", fs)
        assertEquals(listOf("app:binary:[core]", "core:static:[]"), targets.map { "${it.name}:${it.kind}:${it.deps}" })
        assertTrue(targets[0].runnable)
        assertTrue(XmakeTargetScanner.isOutermostProject("xmake.lua", fs))
        assertFalse(XmakeTargetScanner.isOutermostProject("sub/xmake.lua", fs))
    }

    @Test
    fun autotoolsCommandsAndPrograms() {
        val fs = files(
            "configure.ac" to "AC_INIT([demo], [1.0])\n",
            "autogen.sh" to "#!/bin/sh\nautoreconf -i\n",
            "Makefile.am" to "SUBDIRS = src\nbin_PROGRAMS = tool\n",
            "src/Makefile.am" to "bin_PROGRAMS = app$(EXEEXT) \\\n    helper\ncheck_PROGRAMS += unit\nnoinst_PROGRAMS != echo x\nfoo_PROGRAMS = nope\n",
            "vendor/configure.ac" to "",
            "vendor/Makefile.am" to "bin_PROGRAMS = vendored\n",
        )
        val project = AutotoolsProject("")
        assertEquals(listOf("Makefile.am", "src/Makefile.am"), project.listMakefileSources(fs))
        assertEquals(
            listOf("tool bin build/tool 2", "app bin build/src/app 1", "helper bin build/src/helper 1", "unit check build/src/unit 3"),
            project.findPrograms(fs).map { "${it.name} ${it.kind} ${it.path} ${it.line}" },
        )
        // Automake's conditional lines do not hide the programs after them.
        val cond = files("vendor/Makefile.am" to "bin_PROGRAMS = tarx\nif BUILD_TOOLS\nbin_PROGRAMS += tarx-tools\nendif\nnoinst_PROGRAMS = gen-table\n")
        assertEquals(listOf("tarx 1", "tarx-tools 3", "gen-table 5"), AutotoolsProject("vendor").findPrograms(cond).map { "${it.name} ${it.line}" })
        assertEquals(listOf("sh", "autogen.sh"), project.bootstrapCommand(fs))
        assertEquals(listOf(listOf("mkdir", "-p", "build"), listOf("cd", "build"), listOf("sh", "../configure")), project.configureCommands(fs))
        assertEquals(listOf("-C", "build", "app"), project.makeCommand("app"))
    }

    @Test
    fun ninjaTellsHandWrittenFilesAndReadsTargets() {
        val fs = files(
            "build.ninja" to "# my build\nrule cc\n  command = cc \$in\n",
            "gen/build.ninja" to "# This file is generated by cmake; CMake generated file: DO NOT EDIT!\n",
            "meson/meson.build" to "",
            "meson/out/build.ninja" to "rule x\n",
        )
        assertTrue(NinjaDetector.isEditableBuildFile("build.ninja", fs))
        assertFalse(NinjaDetector.isEditableBuildFile("gen/build.ninja", fs))
        assertFalse(NinjaDetector.isEditableBuildFile("meson/out/build.ninja", fs))
        val targets = NinjaDetector.parseTargets("app: CXX_EXECUTABLE_LINKER__app\nout/a b.o: cxx\nall: phony\nlibx.so.1: link\r\n")!!
        assertEquals(listOf("app", "out/a b.o", "all", "libx.so.1"), targets.map { it.name })
        assertEquals(listOf(true, false, false, false), targets.map { it.linked })
        assertEquals(listOf(false, true, false, false), targets.map { it.intermediate })
        assertNull(NinjaDetector.parseTargets("ninja: error: loading 'build.ninja'\n"))
        assertEquals(listOf("-t", "targets", "all"), NinjaDetector.targetsArguments())
    }

    @Test
    fun qmakeListsTopLevelProFiles() {
        val fs = files("lib/lib.pro" to "", "app/app.pro" to "", "app/src/src.pro" to "", "app/b.pro" to "", "node_modules/x/x.pro" to "")
        assertEquals(listOf("app/app.pro", "app/b.pro", "lib/lib.pro"), ProFileLister.listProFiles(fs))
    }

    @Test
    fun clangdCompileDatabasesAndSavedOptions() {
        val cache = dir.resolve(".cache")
        files("build/compile_commands.json" to "[]", "out/build/rel/compile_commands.json" to "[]", ".hidden/compile_commands.json" to "[]")
        Files.setLastModifiedTime(dir.resolve("build/compile_commands.json"), FileTime.fromMillis(1_000_000))
        assertEquals(listOf(dir.resolve("out/build/rel"), dir.resolve("build")), CompileDbFinder.findCompileDbs(dir))
        assertEquals(dir.resolve("out/build/rel"), CompileDbFinder.resolveBuildDir(dir, cache))
        CompileDbFinder.writeActiveBuildDir(dir, cache, dir.resolve("build"))
        assertEquals("build", Files.readString(cache.resolve("active-compile-db.txt")))
        assertEquals(dir.resolve("build"), CompileDbFinder.resolveBuildDir(dir, cache))
        assertEquals("${dir.resolve("build")}:1000000", CompileDbFinder.buildCacheKey(dir, cache))

        assertNull(CppOptionsStore.optionsKey(dir, cache))
        CppOptionsStore.saveOptions(cache, CppServerOptions(clangTidy = true, headerInsertion = "iwyu"))
        assertEquals(CppServerOptions(true, "iwyu"), CppOptionsStore.loadOptions(cache))
        assertEquals(listOf("--clang-tidy", "--header-insertion=iwyu"), CppOptionsStore.toClangdArgs(CppOptionsStore.loadOptions(cache), false))
        assertEquals("true:iwyu", CppOptionsStore.optionsKey(dir, cache))
        files(".clang-tidy" to "Checks: '*'\n")
        assertTrue(CppOptionsStore.hasClangTidyConfig(dir.resolve("a/b/c")))
    }
}
