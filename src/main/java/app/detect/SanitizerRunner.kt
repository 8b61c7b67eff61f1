package app.detect

import com.altatix.projectmodel.nativebuild.SanitizerExecution
import com.altatix.projectmodel.nativebuild.SanitizerKind
import com.altatix.projectmodel.nativebuild.SanitizerRunPlan
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Planning + execution for sanitizer test runs. Build-system detection
 * picks Bazel vs CMake; configure/build/test commands are ordered; each step
 * runs as a subprocess. Zero Shell usage.
 */
object SanitizerRunner {

    /** The ordered build+test steps for a kind on a project. */
    fun buildPlan(
        path: Path,
        kind: SanitizerKind,
        target: String?,
        args: List<String>,
    ): SanitizerRunPlan {
        // A target that is blank, starts with "-", contains ".." or holds a NUL is dropped, so it
        // cannot pass as an option or climb out of the build directory. Both build paths then fall
        // back to all targets.
        val safeTarget = target?.trim()?.takeIf { t ->
            t.isNotEmpty() && !t.startsWith("-") && !t.contains("..") && '\u0000' !in t
        }
        val safeArgs = args.filter { '\u0000' !in it }
        val hasBazel =
            Files.isRegularFile(path.resolve("MODULE.bazel")) ||
                Files.isRegularFile(path.resolve("WORKSPACE")) ||
                Files.isRegularFile(path.resolve("WORKSPACE.bazel"))
        if (hasBazel) {
            val bazelTarget = safeTarget ?: "//..."
            val command = listOf(
                "bazel", "test",
                "--compilation_mode=dbg",
                "--copt=-fsanitize=${kind.flag}",
                "--copt=-fno-omit-frame-pointer",
                "--linkopt=-fsanitize=${kind.flag}",
                "--test_output=all",
                bazelTarget,
            )
            return SanitizerRunPlan(kind, "bazel-out", listOf(command))
        }
        // CMake: prefer a preset named after the kind, else a dedicated dir.
        val presets = CMakeBuildResolver("").loadPresets(PathUtils(path, emptyList()))
        val preset = presets.configure.firstOrNull { it.name.equals(kind.id, ignoreCase = true) }
        val buildDir: String
        val steps = mutableListOf<List<String>>()
        if (preset != null) {
            buildDir = preset.path.ifBlank { "build/${preset.name}" }
            // A preset without binaryDir is told where to configure, so the build step finds it.
            steps += listOf("cmake", "--preset", preset.name) + if (preset.binaryDirGiven) emptyList() else listOf("-B", buildDir)
            steps += buildCommand("cmake", buildDir, safeTarget)
        } else {
            buildDir = "build/wtfcode-${kind.id}"
            val flag = "-fsanitize=${kind.flag} -fno-omit-frame-pointer -g"
            steps += listOf(
                "cmake", "-S", ".", "-B", buildDir,
                "-DCMAKE_BUILD_TYPE=Debug",
                "-DCMAKE_C_FLAGS=$flag",
                "-DCMAKE_CXX_FLAGS=$flag",
                "-DCMAKE_EXE_LINKER_FLAGS=-fsanitize=${kind.flag}",
            )
            steps += buildCommand("cmake", buildDir, safeTarget)
        }
        val test = if (safeTarget != null) {
            // Only a named target runs directly with the user arguments. For target "unit" and
            // build dir "build/wtfcode-asan", the step is "./build/wtfcode-asan/unit"; an absolute
            // build dir is used as it is. Without a target the arguments are ignored.
            listOf(if (Path.of(buildDir).isAbsolute) "$buildDir/$safeTarget" else "./$buildDir/$safeTarget") + safeArgs
        } else {
            listOf("ctest", "--test-dir", buildDir, "--output-on-failure")
        }
        steps += test
        return SanitizerRunPlan(kind, buildDir, steps)
    }

    /**
     * Run the plan's steps in order, stopping early when a step before the
     * last one fails.
     */
    fun run(
        path: Path,
        kind: SanitizerKind,
        target: String?,
        args: List<String>,
    ): SanitizerExecution {
        val plan = buildPlan(path, kind, target, args)
        val combined = StringBuilder()
        var code = 0
        for ((index, step) in plan.steps.withIndex()) {
            val result = runCommand(path, step)
            code = result.first
            if (result.second.isNotEmpty()) {
                if (combined.isNotEmpty()) combined.append('\n')
                combined.append(result.second)
            }
            // A failing step before the last one stops the run, but a failing last step still sets
            // code. So code is always the exit value of the last step that ran.
            if (code != 0 && index < plan.steps.lastIndex) break
        }
        return SanitizerExecution(
            kind,
            plan.buildDir,
            plan.steps.last().joinToString(" "),
            code,
            combined.toString(),
        )
    }

    private fun buildCommand(buildTool: String, dir: String, target: String?): List<String> {
        val cmd = mutableListOf(buildTool, "--build", dir)
        if (target != null) cmd += listOf("--target", target)
        return cmd
    }

    private fun runCommand(path: Path, args: List<String>): Pair<Int, String> =
        try {
            val process = ProcessBuilder(args)
                .directory(path.toFile())
                .redirectErrorStream(true)
                .start()
            // Output is drained on its own thread, so the child cannot stall on a full pipe and the
            // 120-second limit holds even while the output stays open.
            val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader(Charsets.UTF_8).readText() }
            val done = process.waitFor(120, TimeUnit.SECONDS)
            if (!done) {
                // Build tools' children share the output, so they go too, or the read never ends.
                process.descendants().forEach { it.destroyForcibly() }
                process.destroyForcibly()
                // 124 and 127 follow the shell conventions for a timeout and for a command that
                // could not start.
                Pair(124, output.join() + "\nTimed out after 120s: ${args.joinToString(" ")}")
            } else {
                Pair(process.exitValue(), output.join())
            }
        } catch (error: IOException) {
            Pair(127, "Could not launch ${args.firstOrNull().orEmpty()}: ${error.message}")
        }
}
