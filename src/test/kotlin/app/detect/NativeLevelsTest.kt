/*
 * Drives LevelWriter end to end for C, C++ and Bazel Java levels, using files written into a
 * temporary directory. Each test writes build files and asks collectLevels for the levels they
 * declare. It then checks where the current value was read from, feeds a chosen option back
 * through writeValue and compares the rewritten text. The shared writer probes the real host
 * through HostInstallSource and runs tools through a CachedToolRunner bound to one coroutine
 * scope, which is cancelled after each test. Tests that need a particular compiler build their own
 * writer over a PATH holding only a fake or linked program, so the probe sees just that tool.
 */
package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.environment.EnvProject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** C3a-C3d: C/C++ (and Bazel Java) levels read and rewritten through [LevelWriter]. */
class NativeLevelsTest {
    /**
     * JUnit gives each test a fresh empty directory here, and every build file is written beneath
     * it; source paths in the responses come back relative to it, such as lib/CMakeLists.txt.
     */
    @TempDir
    lateinit var dir: Path
    /**
     * Scope the cached tool runner launches its work in; stop cancels it after each test, so
     * coroutines still running in it do not carry over to the next one.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Writer over the real host, used by tests that do not need a controlled compiler; those tests
     * build their own writer instead.
     */
    private val writer = LevelWriter(HostInstallSource(), CachedToolRunner(ProcessRunner(), scope))

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * Builds a project named demo of the given kind, with the third argument left empty; the
     * manifest defaults to empty, and only the make test passes one, Makefile.
     */
    private fun project(kind: String, manifest: String = "") = EnvProject("demo", kind, "", manifest)

    /**
     * Writes each name/text pair under the temp directory, creating parent folders first so nested
     * names like lib/CMakeLists.txt work, then collects levels for exactly those names. A second
     * call overwrites files of the same name; files written earlier stay on disk but are not in
     * the name list passed on, as in the Makefile test where main.cpp remains but only Makefile
     * and main.c are listed.
     */
    private fun levels(project: EnvProject, vararg files: Pair<String, String>): Map<String, LevelResponse> {
        for ((name, text) in files) {
            Files.createDirectories(dir.resolve(name).parent)
            Files.writeString(dir.resolve(name), text)
        }
        // collectLevels suspends, so the test blocks on it; associateBy keys the responses by
        // language key and keeps the last one if a key repeats.
        return runBlocking { writer.collectLevels(dir, files.map { it.first }, project) }.associateBy { it.key }
    }

    /** The new text of [file] (the response's target by default) with the option labelled [label] chosen. */
    private fun write(project: EnvProject, level: LevelResponse, label: String, file: String = level.target!!): String =
        writer.writeValue(project, level, level.options.first { it.label == label }.value, Files.readString(dir.resolve(file)))

    /**
     * Flattens a response into one string so a single assertEquals checks key, current value,
     * label and source position; absent fields print as null, which is how a level set nowhere
     * reads, for example "c null default null:null".
     */
    private fun String.row(level: LevelResponse?) = "$this ${level?.current} ${level?.currentLabel} ${level?.sourceFile}:${level?.line}"

    @Test
    fun cmakeStandardIsReadFromEverySiteAndRewritten() {
        val cmake = project("cmake")
        val levels = levels(
            cmake,
            "CMakeLists.txt" to "cmake_minimum_required(VERSION 3.20)\nproject(demo LANGUAGES CXX)\nset(CMAKE_CXX_STANDARD 17)\nadd_subdirectory(lib)\n",
            "lib/CMakeLists.txt" to "add_library(core a.cpp)\ntarget_compile_features(core PUBLIC cxx_std_17)\n",
        )
        val cpp = levels.getValue("cpp")
        assertEquals("cpp 17 C++17 CMakeLists.txt:3", "cpp".row(cpp))
        assertEquals(setOf("cpp"), levels.keys)
        assertEquals("also set in lib/CMakeLists.txt", cpp.note)
        assertEquals("cmake_minimum_required(VERSION 3.20)\nproject(demo LANGUAGES CXX)\nset(CMAKE_CXX_STANDARD 20)\nadd_subdirectory(lib)\n", write(cmake, cpp, "C++20"))
        // The write target defaults to the response's target; passing lib/CMakeLists.txt instead
        // rewrites that file in its own spelling, cxx_std_17 to cxx_std_20.
        assertEquals("add_library(core a.cpp)\ntarget_compile_features(core PUBLIC cxx_std_20)\n", write(cmake, cpp, "C++20", "lib/CMakeLists.txt"))
    }

    /**
     * With no standard set anywhere, the response has no current value or source position, yet
     * writing C11 still works: the standard and its REQUIRED line are inserted straight after the
     * project() call, ahead of add_executable.
     */
    @Test
    fun cmakeStandardSetNowhereIsInsertedAfterProject() {
        val cmake = project("cmake")
        val c = levels(cmake, "CMakeLists.txt" to "project(demo C)\nadd_executable(app main.c)\n").getValue("c")
        assertEquals("c null default null:null", "c".row(c))
        assertEquals(
            "project(demo C)\nset(CMAKE_C_STANDARD 11)\nset(CMAKE_C_STANDARD_REQUIRED ON)\nadd_executable(app main.c)\n",
            write(cmake, c, "C11"),
        )
    }

    @Test
    fun bazelrcFlagsAreReadThroughImportsAndRewritten() {
        val bazel = project("bazel")
        val levels = levels(
            bazel,
            ".bazelrc" to "build --cxxopt=-std=c++17 --host_cxxopt=-std=c++17\ntry-import %workspace%/user.bazelrc\n",
            "user.bazelrc" to "build --java_language_version=17\n",
            "src/main.cc" to "",
            "src/Main.java" to "",
        )
        val cpp = levels.getValue("cpp")
        val java = levels.getValue("java")
        // The current value keeps the flag's own spelling, c++17, while the label is C++17.
        assertEquals(listOf("cpp c++17 C++17 .bazelrc:1", "java 17 Java 17 user.bazelrc:1"), listOf("cpp".row(cpp), "java".row(java)))
        // Both --cxxopt and --host_cxxopt on the same line change together, and the try-import
        // line is left as it was.
        assertEquals(
            "build --cxxopt=-std=c++20 --host_cxxopt=-std=c++20\ntry-import %workspace%/user.bazelrc\n",
            write(bazel, cpp, "C++20"),
        )
        // The Java response's target is user.bazelrc, so that file's text is what gets rewritten,
        // 17 to 21.
        assertEquals("build --java_language_version=21\n", write(bazel, java, "Java 21"))
    }

    /**
     * A .bazelrc with no std flag, and no trailing newline, gets a newline and then two build
     * lines appended, one for --cxxopt and one for --host_cxxopt.
     */
    @Test
    fun bazelrcWithoutFlagsGetsBuildLinesAppended() {
        val bazel = project("bazel")
        val cpp = levels(bazel, ".bazelrc" to "common --color=yes", "a.cpp" to "").getValue("cpp")
        assertEquals("cpp null default null:null", "cpp".row(cpp))
        // The option's value is read back from the response so the test does not fix its exact
        // spelling.
        val value = cpp.options.first { it.label == "C++20" }.value
        assertEquals("common --color=yes\nbuild --cxxopt=-std=$value\nbuild --host_cxxopt=-std=$value\n", write(bazel, cpp, "C++20"))
    }

    @Test
    fun mesonDefaultOptionsAreReadAndRewritten() {
        val meson = project("meson")
        val cpp = levels(
            meson,
            "meson.build" to "project('demo', 'cpp',\n  version: '1.0',\n  default_options: ['warning_level=3', 'cpp_std=c++17'])\n",
        ).getValue("cpp")
        assertEquals("cpp c++17 C++17 meson.build:3", "cpp".row(cpp))
        assertEquals(
            "project('demo', 'cpp',\n  version: '1.0',\n  default_options: ['warning_level=3', 'cpp_std=c++20'])\n",
            write(meson, cpp, "C++20"),
        )
        // A cc that takes only the draft spelling of C23 gets that spelling written.
        val bin = Files.createDirectories(dir.resolve("bin"))
        // The script ignores its arguments and prints the same note on every call, so whatever the
        // probe asks, this note is all it sees; it is made executable so the host can run it.
        Files.writeString(bin.resolve("cc"), "#!/bin/sh\necho \"note: use 'c2x' or 'gnu2x' for 'draft'\"\n").toFile().setExecutable(true)
        // Replaces meson.build with a C project on gnu11, so the C23 option is expected in the GNU
        // spelling.
        Files.writeString(dir.resolve("meson.build"), "project('demo', 'c', default_options: ['c_std=gnu11'])\n")
        // The host's PATH holds only the fake bin, so cc resolves to the script.
        val host = HostInstallSource(env = mapOf("PATH" to "$bin"))
        // A fresh writer is needed because the shared one probes the real host; single() requires
        // exactly one level, c.
        val c = runBlocking { LevelWriter(host, CachedToolRunner(ProcessRunner(), scope)).collectLevels(dir, listOf("meson.build"), meson) }.single()
        // Both the value and the description of the C23 option reflect the probe: gnu2x keeps the
        // file's gnu prefix, and the description names c2x, the spelling the note offered.
        assertEquals("gnu2x cc takes -std=c2x", c.options.first { it.label == "C23" }.let { "${it.value} ${it.description}" })
    }

    /**
     * With no default_options in project(), writing adds them inside the call. A comma goes after
     * the last argument and default_options before the closing parenthesis, leaving the executable
     * line untouched.
     */
    @Test
    fun mesonWithoutDefaultOptionsGetsThemInsideTheCall() {
        val meson = project("meson")
        val c = levels(meson, "meson.build" to "project('demo', 'c',\n  version: '1.0')\nexecutable('app', 'a.c')\n").getValue("c")
        // The target is meson.build even though nothing was read from it, so a write has a file to
        // edit.
        assertEquals("meson.build", c.target)
        assertEquals(
            "project('demo', 'c',\n  version: '1.0',\n  default_options: ['c_std=c11'])\nexecutable('app', 'a.c')\n",
            write(meson, c, "C11"),
        )
    }

    /**
     * Runs only where clang++ is on the real PATH; it is linked as c++ into a private bin so the
     * probe through the host finds it under that name.
     */
    @Test
    fun compilerProbeMarksTheStandardsClangTakes() {
        // Checks each PATH entry in order and keeps the first executable clang++.
        val clang = System.getenv("PATH").orEmpty().split(File.pathSeparator).map { Path.of(it, "clang++") }.firstOrNull(Files::isExecutable)
        assumeTrue(clang != null, "clang++ is not installed")
        // A PATH whose c++ is clang, which lists the -std values it takes when given a wrong one.
        val bin = Files.createDirectories(dir.resolve("bin"))
        // A symbolic link, not a copy, so the real installed binary is what runs.
        Files.createSymbolicLink(bin.resolve("c++"), clang!!)
        val host = HostInstallSource(env = mapOf("PATH" to bin.toString()))
        val names = listOf("CMakeLists.txt")
        Files.writeString(dir.resolve("CMakeLists.txt"), "project(demo CXX)\n")
        val cpp = runBlocking { LevelWriter(host, CachedToolRunner(ProcessRunner(), scope)).collectLevels(dir, names, project("cmake")) }.single()
        // C++20 is expected to be accepted, with the description naming the -std spelling c++
        // took.
        assertEquals(true to "c++ takes -std=c++20", cpp.options.first { it.label == "C++20" }.let { it.supported to it.description })
        // Clang 14 knows no C++26; a newer one does.
        val cxx26 = cpp.options.first { it.label == "C++26" }
        // Either outcome passes. The description must agree with the supported flag, using the
        // "does not take" wording whenever supported is false or null.
        assertEquals(if (cxx26.supported == true) "c++ takes -std=c++26" else "c++ does not take C++26", cxx26.description)
    }

    /**
     * For make projects the -std flag is read from the flags variable in the Makefile named as the
     * manifest.
     */
    @Test
    fun makefileStdFlagIsReadAndRewrittenOrAppended() {
        val make = project("make", "Makefile")
        val levels = levels(make, "Makefile" to "CXXFLAGS = -O2 -std=gnu++17 -Wall\nall:\n\t\$(CXX) main.cpp\n", "main.cpp" to "")
        val cpp = levels.getValue("cpp")
        assertEquals("cpp gnu++17 C++17 Makefile:1", "cpp".row(cpp))
        // The offered value keeps the gnu++ dialect of the current flag, so C++20 becomes gnu++20
        // rather than c++20.
        assertEquals("gnu++20", cpp.options.first { it.label == "C++20" }.value)
        // Only the -std word inside the same assignment changes; -O2, -Wall and the recipe line
        // stay as they are.
        assertEquals("CXXFLAGS = -O2 -std=gnu++20 -Wall\nall:\n\t\$(CXX) main.cpp\n", write(make, cpp, "C++20"))

        val c = levels(make, "Makefile" to "CFLAGS = -O2", "main.c" to "").getValue("c")
        assertEquals("c null default null:null", "c".row(c))
        // With no -std to replace, a newline and a CFLAGS += line are appended after the existing
        // text, which had no trailing newline.
        assertEquals("CFLAGS = -O2\nCFLAGS += -std=c11\n", write(make, c, "C11"))
    }
}
