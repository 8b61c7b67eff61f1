package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.environment.EnvProject
import java.nio.file.Path
import java.util.concurrent.CancellationException

/** Collects language levels for a project and formats new level values through [LevelSource]s. */
class LevelWriter(
    private val source: InstallSource,
    private val runner: CommandRunner,
    private val writers: WriterRegistry = WriterRegistry.defaultWriters(),
) {
    /** Collects levels from all writers registered for the project's kind, one per key. */
    suspend fun collectLevels(path: Path, names: List<String>, project: EnvProject): List<LevelResponse> {
        val ctx = LevelContext(project, PathUtils(path, names), source, runner)
        // Sources run in registry order, and when two report the same key the first is kept.
        return writers.writersFor(project.kind)
            .flatMap { writer ->
                try {
                    writer.fetchLevels(ctx)
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so the generic catch below never swallows it as a
                    // failing source.
                    throw error
                } catch (error: Exception) {
                    // A failing source is logged and skipped so the others still contribute.
                    System.err.println(
                        "Language levels: ${writer::class.simpleName} could not read ${project.id}. " +
                            "${error::class.simpleName}: ${error.message}",
                    )
                    emptyList()
                }
            }
            .distinctBy { it.key }
    }

    /** Formats a new value for one level. Throws [WriteException] when it cannot be written. */
    fun writeValue(project: EnvProject, response: LevelResponse, value: String, extra: String?): String {
        // A response without a target is read-only; its note, when present, explains why.
        val target = response.target
            ?: throw WriteException(
                response.note ?: "Nothing can write the ${response.label} here.",
            )
        // Only values listed among the response's options are accepted, checked before any writer
        // is looked up.
        if (response.options.none { it.value == value }) {
            throw WriteException("${response.label} cannot be $value here.")
        }

        // The first source for this kind whose aliases contain the key does the formatting.
        val writer = writers.writersFor(project.kind).firstOrNull { response.key in it.aliases }
            ?: throw WriteException("Nothing can write the ${response.label} here.")
        return writer.formatLevel(response, value, extra)
    }
}
