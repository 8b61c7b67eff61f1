package app.detect

import com.altatix.projectmodel.go.GoBuildOptions
import com.altatix.projectmodel.go.GoEscapeAnnotation
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * Walks `go build|test -gcflags=-m` diagnostics for one `.go` file and extracts structured
 * [GoEscapeAnnotation]s (escape analysis, inlining, bounds-check elimination, devirtualization).
 */
object GoEscapeAnalyzer {
    // Matches diagnostic lines like `pkg/file.go:123:45: x escapes to heap`.
    private val ESCAPE_LINE_PATTERN = Regex("^(.+?\\.go):(\\d+):(\\d+):\\s+(.+)$")

    /**
     * Runs `go build -gcflags=-m` (or `go test -c -gcflags=-m` for `_test.go` files) over the file's
     * package and returns the diagnostics that belong to [file].
     *
     * The build output goes to a temporary binary that is deleted afterwards.
     */
    fun analyze(
        goCommand: String,
        workDir: Path,
        file: String,
        options: GoBuildOptions = GoBuildOptions(),
        timeoutSeconds: Long = 30,
    ): List<GoEscapeAnnotation> {
        val fileName = file.substringAfterLast('/')
        val pkgDir = file.substringBeforeLast('/', "")
        // A file at the root such as "main.go" builds "."; "cmd/tool/main.go" builds "./cmd/tool".
        // The "./" makes go read it as a directory rather than an import path.
        val pkgArg = if (pkgDir.isEmpty()) "." else "./$pkgDir"
        val isTest = fileName.endsWith("_test.go")

        val tagsArg = GoBuildOptionsResolver.tagsArguments(options)

        // Writing to a temp path via -o keeps the built binary out of workDir.
        val tempBinary = Files.createTempFile("ems-go-escape-", ".bin")
        return try {
            val command = if (isTest) {
                // go build skips _test.go files, so test files are compiled with test -c to get
                // their diagnostics.
                listOf(goCommand, "test", "-c", "-gcflags=-m", "-o", tempBinary.toString()) + tagsArg + pkgArg
            } else {
                listOf(goCommand, "build", "-gcflags=-m", "-o", tempBinary.toString()) + tagsArg + pkgArg
            }

            val builder = ProcessBuilder(command)
                .directory(workDir.toFile())
                // Merge stderr into stdout so the -m diagnostics are read together with the rest.
                .redirectErrorStream(true)
            builder.environment().putAll(GoBuildOptionsResolver.toEnvironment(options))
            val process = builder.start()
            // The output is drained on its own thread, so a full pipe cannot stall the build and a
            // build that never closes its output is still bounded by the timeout, then destroyed.
            val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) process.destroyForcibly()

            // The compiler exit code is ignored.
            // Only diagnostics whose file name matches [file]'s name are returned.
            parseEscapeOutput(output.join(), fileName)
        } finally {
            // A failed delete is swallowed so it cannot replace the result or an exception from
            // the try block.
            runCatching { Files.deleteIfExists(tempBinary) }
        }
    }

    /**
     * Parses raw `go build -gcflags=-m` output into [GoEscapeAnnotation]s.
     *
     * @param fileName when non-null, only diagnostics whose file base-name matches are kept;
     *   when null, diagnostics for every file are returned.
     */
    fun parseEscapeOutput(
        output: String,
        fileName: String?,
    ): List<GoEscapeAnnotation> {
        val annotations = mutableListOf<GoEscapeAnnotation>()
        for (rawLine in output.lineSequence()) {
            val line = rawLine.trim()
            val match = ESCAPE_LINE_PATTERN.matchEntire(line) ?: continue
            // Drops a leading "./" so stored paths look the same whether or not the compiler
            // prints it.
            val diagnosticFile = match.groupValues[1].removePrefix("./")
            if (fileName != null && diagnosticFile.substringAfterLast('/') != fileName) continue
            val lineNum = match.groupValues[2].toIntOrNull() ?: continue
            // A column that does not fit in an Int falls back to 1, while such a line number drops
            // the diagnostic.
            val col = match.groupValues[3].toIntOrNull() ?: 1
            val message = match.groupValues[4].trim()
            val kind = classifyEscapeMessage(message) ?: continue
            annotations += GoEscapeAnnotation(
                file = diagnosticFile,
                line = lineNum,
                column = col,
                kind = kind,
                message = message,
            )
        }
        // Collapse duplicates with the same file, line, kind and message.
        return annotations
            .distinctBy { listOf(it.file, it.line, it.kind, it.message) }
            .sortedWith(compareBy({ it.line }, { it.column }))
    }

    /**
     * Buckets a single compiler diagnostic message into a [GoEscapeAnnotation.kind], or null when
     * the message is irrelevant and should not be surfaced as an annotation.
     */
    fun classifyEscapeMessage(message: String): String? {
        // Lowercasing lets "found IsInBounds" match the lowercase patterns below.
        val m = message.lowercase()
        return when {
            // > "x escapes to heap:", "moved to heap: x", "leaking param: p"
            "escapes to heap" in m ||
                "moved to heap" in m ||
                "leaking param" in m -> "escape"

            m.startsWith("cannot inline") -> "noinline"

            m.startsWith("can inline") ||
                m.startsWith("inlining call to") -> "inline"

            // > bounds-check findings
            "found isinbounds" in m ||
                "found issliceinbounds" in m -> "bce"

            "devirtualizing" in m -> "devirtualize"

            else -> null
        }
    }
}
