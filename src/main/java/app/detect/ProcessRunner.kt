package app.detect

import com.altatix.process.ProcessSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.IOException
import java.util.concurrent.CompletableFuture
import kotlin.time.Duration

/**
 * Runs outside programs on this machine.
 */
class ProcessRunner {
    /** What a finished run printed. */
    class Result(val output: String)

    /**
     * Runs [spec], writes [input] to its stdin (then closes it) and returns what it printed on
     * stdout (and on stderr when the spec merges it). A run still going after [timeout] is killed
     * and fails with an [IOException], as does a program that cannot be started.
     */
    suspend fun execute(spec: ProcessSpec, timeout: Duration, input: String? = null): Result {
        val builder = ProcessBuilder(spec.command).redirectErrorStream(spec.mergeStderr)
        if (!spec.mergeStderr) builder.redirectError(ProcessBuilder.Redirect.DISCARD)
        val process = withContext(Dispatchers.IO) { builder.start() }
        try {
            // The output is read on its own thread, so a program that fills the pipe does not
            // block, and a run that never closes its output can still be given up on.
            val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().use { it.readText() } }
            withContext(Dispatchers.IO) {
                process.outputStream.use { stdin -> input?.let { stdin.write(it.toByteArray()) } }
            }
            return Result(
                withTimeoutOrNull(timeout) { output.await() }
                    ?: throw IOException("${spec.command.first()} did not finish within $timeout"),
            )
        } finally {
            process.destroyForcibly()
        }
    }
}
