/*
 * Bundles one project's paths, host and environment for checks and memoizes host work. Installs
 * are cached per kind, and the full usage scan and the shell environment are each fetched once and
 * then reused.
 */
package app.detect

import com.altatix.projectmodel.environment.EnvProject
import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage
import java.nio.file.Path

class ProjectContext(
    val project: EnvProject,
    val paths: PathUtils,
    val host: InstallSource,
    val environment: Map<String, String>,
    private val usageScanner: UsageCollector,
) {
    private val installCache = HashMap<String, List<Install>>()
    private var cachedUsages: List<Usage>? = null
    private var shellEnv: Map<String, String>? = null

    fun projectDir(): Path = paths.root().resolve(project.dir).normalize()

    suspend fun findInstalls(kind: String): List<Install> {
        installCache[kind]?.let { return it }
        val found = host.findInstalls(kind, projectDir())
        installCache[kind] = found
        return found
    }

    suspend fun findUsages(kind: String): List<Usage> {
        // The first call scans all usage kinds at once, loading the shell environment too; later
        // calls only filter the cached list by kind.
        val all = cachedUsages ?: usageScanner.collectAll(
            UsageContext(project.kind, project.dir, paths, paths.root(), host.home, loadShellEnv()),
        ).also { cachedUsages = it }
        return all.filter { it.kind == kind }
    }

    suspend fun loadShellEnv(): Map<String, String> {
        shellEnv?.let { return it }
        val loaded = host.readEnvSafe()
        shellEnv = loaded
        return loaded
    }
}
