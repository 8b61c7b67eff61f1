package app.detect

import com.altatix.client.response.EnvironmentResponse
import com.altatix.projectmodel.environment.EnvProject
import java.nio.file.Path

class EnvironmentResolver(
    private val client: InstallSource,
    private val checkRegistry: CheckRegistry = CheckRegistry.defaults(),
    private val usageCollector: UsageCollector = UsageCollector(),
) {
    /**
     * Resolve the best available [EnvironmentResponse] for [project], delegating to
     * the [EnvCheck] registered for the project's kind. Returns null when no check is
     * registered for that kind.
     */
    suspend fun resolveEnvironment(
        path: Path,
        args: List<String>,
        project: EnvProject,
        env: Map<String, String>,
    ): EnvironmentResponse? {
        // Kinds with no registered check return null without touching the client.
        val check = checkRegistry.find(project.kind) ?: return null
        // Each call builds a fresh context that wraps path and args. It shares the same client,
        // env and usage collector across calls.
        return check.fetchEnvironment(ProjectContext(project, PathUtils(path, args), client, env, usageCollector))
    }

    /** Release the resources held by [client]. */
    fun shutdown() = client.release()
}
