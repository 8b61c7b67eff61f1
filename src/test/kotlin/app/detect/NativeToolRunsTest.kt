/*
 * Tests two helpers that run native tools. SanitizerRunner plans and runs a sanitizer build and
 * test, and MacroPreprocessor expands one source line through a compiler. Plans are checked on
 * every machine because building one is a pure call; the real runs go ahead only when onPath finds
 * cmake and ctest, clang or gcc. Where the tool is missing, a test either returns early or checks
 * the fallback result instead.
 */
package app.detect

import com.altatix.projectmodel.nativebuild.MacroExpansion
import com.altatix.projectmodel.nativebuild.SanitizerKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** N2 and N11: the jobs that run cmake/ctest and clang, for real where this machine has them. */
class NativeToolRunsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates parent folders first, so nested names such as src/defs.h and
     * build/compile_commands.json can be written.
     */
    private fun write(name: String, text: String) {
        Files.createDirectories(dir.resolve(name).parent)
        Files.writeString(dir.resolve(name), text)
    }

    /**
     * True when any PATH entry holds an executable with exactly this name; it gates the parts of
     * each test that need the real tool.
     */
    private fun onPath(program: String) =
        System.getenv("PATH").orEmpty().split(File.pathSeparator).any { Files.isExecutable(Path.of(it, program)) }

    @Test
    fun sanitizerRunBuildsAndTestsWithCmakeAndCtest() {
        write("CMakeLists.txt", "cmake_minimum_required(VERSION 3.16)\nproject(demo C)\nenable_testing()\nadd_executable(unit unit.c)\nadd_test(NAME unit COMMAND unit)\n")
        write("unit.c", "int main(void) { int a[2] = {0, 1}; return a[1] - 1; }\n")
        // The id is given padded with spaces and in mixed case, yet still maps to the
        // undefined-behaviour kind whose flags and directory are checked below.
        val kind = SanitizerKind.fromId(" UBSan ")
        // No target is named; the trailing argument does not show up in the last step, which is a
        // plain ctest call.
        val plan = SanitizerRunner.buildPlan(dir, kind, null, listOf("ignored"))
        assertEquals("build/wtfcode-ubsan", plan.buildDir)
        // The first step configures CMake, carrying the sanitizer flags and debug info in
        // CMAKE_C_FLAGS.
        assertTrue("-DCMAKE_C_FLAGS=-fsanitize=undefined -fno-omit-frame-pointer -g" in plan.steps[0])
        assertEquals(listOf("ctest", "--test-dir", "build/wtfcode-ubsan", "--output-on-failure"), plan.steps.last())
        // Without cmake and ctest only the plan is checked.
        if (!onPath("cmake") || !onPath("ctest")) return
        val run = SanitizerRunner.run(dir, kind, null, emptyList())
        // The run's output is the failure message, so a failed build shows its log.
        assertEquals(0, run.exitCode, run.output)
        assertTrue("100% tests passed" in run.output, run.output)
        // The reported command is the plan's last step joined by spaces.
        assertEquals("ctest --test-dir build/wtfcode-ubsan --output-on-failure", run.command)
    }

    /**
     * A CMake preset named after the sanitizer kind is used when one exists; once a MODULE.bazel
     * is written, Bazel takes over the whole plan.
     */
    @Test
    fun sanitizerPlanPrefersBazelThenAPresetAndRunsANamedTarget() {
        write("CMakePresets.json", """{"version": 3, "configurePresets": [{"name": "tsan", "binaryDir": "out/tsan"}]}""")
        // With a tsan preset, the plan configures through it, builds the target unit in its
        // binaryDir, and then runs the built program with the extra arguments.
        val preset = SanitizerRunner.buildPlan(dir, SanitizerKind.TSAN, "unit", listOf("--fast"))
        assertEquals(
            listOf(listOf("cmake", "--preset", "tsan"), listOf("cmake", "--build", "out/tsan", "--target", "unit"), listOf("./out/tsan/unit", "--fast")),
            preset.steps,
        )
        // A target that would read as an option falls back to all targets.
        assertEquals(listOf("cmake", "--build", "build/wtfcode-asan"), SanitizerRunner.buildPlan(dir, SanitizerKind.fromId("x"), "-rf", emptyList()).steps[1])
        // A preset without binaryDir is configured into the directory the build step reads.
        write("CMakePresets.json", """{"version": 3, "configurePresets": [{"name": "tsan"}]}""")
        // The -B directory is build/ followed by the preset name.
        assertEquals(listOf("cmake", "--preset", "tsan", "-B", "build/tsan"), SanitizerRunner.buildPlan(dir, SanitizerKind.TSAN, null, emptyList()).steps[0])
        // A binaryDir outside the project comes back absolute and is run as it is.
        write("CMakePresets.json", """{"version": 3, "configurePresets": [{"name": "tsan", "binaryDir": "$dir-out"}]}""")
        // An absolute binaryDir is run as given, without the ./ prefix a relative directory gets.
        assertEquals(listOf("$dir-out/unit"), SanitizerRunner.buildPlan(dir, SanitizerKind.TSAN, "unit", emptyList()).steps.last())
        // Written last so the preset checks above are not affected; with it present, the plan has
        // one step.
        write("MODULE.bazel", "")
        // That step ends in //..., all Bazel targets, since no target was named.
        assertEquals("//...", SanitizerRunner.buildPlan(dir, SanitizerKind.ASAN, null, emptyList()).steps.single().last())
    }

    @Test
    fun macroExpandsThroughClangWithTheCompileDatabaseFlags() {
        write("src/defs.h", "#define SQUARE(x) ((x) * (x))\n")
        val source = "#include \"defs.h\"\nint y = SQUARE(N) + __LINE__;\n"
        write("src/main.c", source)
        // The database command supplies -DN=3, which is where the 3 in the expansion comes from;
        // build is the directory expandMacro is later pointed at.
        write("build/compile_commands.json", """[{"directory": "$dir", "file": "src/main.c", "command": "cc -O2 -DN=3 -Wall -c src/main.c"}]""")
        val file = dir.resolve("src/main.c")
        val expansion = MacroPreprocessor.expandMacro(dir, file, source, 2, dir.resolve("build"))
        assertEquals("int y = SQUARE(N) + __LINE__;", expansion.original)
        if (onPath("clang")) {
            assertNull(expansion.error, expansion.error)
            // __LINE__ expands to 2, the line's place in the source file.
            assertEquals("int y = ((3) * (3)) + 2;", expansion.expanded)
        } else {
            assertNotNull(expansion.error)
            // Without clang an error is set, and expanded is just the original line.
            assertEquals(expansion.original, expansion.expanded)
        }
        assertEquals("Line 9 is outside the file.", MacroPreprocessor.expandMacro(dir, file, source, 9).error)
        // __FILE__ names the source, escaped, not the temporary copy.
        if (onPath("gcc")) assertEquals("\"$dir/q\\\"d.c\"", MacroPreprocessor.expandMacro(dir, dir.resolve("q\"d.c"), "__FILE__\n", 1, compiler = "gcc").expanded)
        // Relative flags of a Meson-style compile database resolve against its build directory.
        write("include/lib.h", "#define LIMIT 3\n")
        // The database's directory is out, so -I../include finds include/lib.h only when read from
        // there.
        write("out/compile_commands.json", """[{"directory": "$dir/out", "file": "../src/m.c", "command": "cc -I../include -c ../src/m.c"}]""")
        if (onPath("gcc")) assertEquals("int v = 3;", MacroPreprocessor.expandMacro(dir, dir.resolve("src/m.c"), "#include \"lib.h\"\nint v = LIMIT;\n", 2, dir.resolve("out"), "gcc").expanded)
        // A file whose warnings fill the stderr pipe still expands, rather than hanging.
        if (onPath("gcc")) assertEquals("int z = 1;", assertTimeoutPreemptively<MacroExpansion>(Duration.ofSeconds(30)) {
            MacroPreprocessor.expandMacro(dir, dir.resolve("w.c"), "#warning many\n".repeat(2000) + "int z = 1;\n", 2001, compiler = "gcc")
        }.expanded)
    }
}
