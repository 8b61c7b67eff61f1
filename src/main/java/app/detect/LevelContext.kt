package app.detect

import com.altatix.projectmodel.environment.EnvProject

/**
 * Bundles what each level source needs to read one project's levels.
 */
class LevelContext(
    val project: EnvProject,
    val files: PathUtils,
    val source: InstallSource,
    val runner: CommandRunner,
) {
    val projectDir: String get() = project.dir

    /** Resolves each candidate name from [files] against the project directory. */
    fun resolveFiles(): List<String> = files.listFiles(projectDir).map { PathUtils.join(projectDir, it) }
}
