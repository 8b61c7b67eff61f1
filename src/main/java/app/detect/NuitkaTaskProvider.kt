/*
 * Builds at most one Nuitka freeze task, and only when the collected packages include nuitka.
 * ProjectEntryFinder supplies the entry script and the output name. The entry's source is read to
 * see whether it carries `# nuitka-project:` comments, and that choice sets the command: a bare
 * module call when there is no entry, the entry alone when it declares its own options, or a
 * guessed one-file build otherwise. The missing field takes the dependency hint first and falls
 * back to noting the absent entry.
 */
package app.detect

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

class NuitkaTaskProvider : TaskProvider {
    override val id = "nuitka"

    override fun resolveTasks(
        project: PythonProject,
        python: ResolvedPython,
        packages: Set<String>,
        files: List<String>,
    ): List<PythonTask> {
        // Without nuitka among the packages this returns no task at all, rather than a task
        // flagged as missing.
        if (!RequirementsCollector.containsPackage(packages, "nuitka")) return emptyList()
        val projectName = ProjectEntryFinder.projectName(project, "app")
        val entryFile = ProjectEntryFinder.guessEntryFile(project, files)
        // The entry path is relative to the project subdir, so it is joined before reading. A null
        // read leaves declaredWithOptions false.
        val entrySource = entryFile?.let { project.settings.read(PathUtils.join(project.subdir, it)) }
        val declaredWithOptions =
            entrySource?.lineSequence()?.any { line ->
                line.trimStart().startsWith("# nuitka-project:")
            } == true

        val missingNuitka =
            PythonTaskFactory.missingDependencyHint(python, "nuitka", "nuitka", "Nuitka", packages)

        val (args, argsNote) =
            when {
                entryFile == null -> {
                    python.run + listOf("-m", "nuitka") to
                        "No entry file to guess from"
                }

                // The file's own comments carry the options, so only the entry file is passed
                // here.
                declaredWithOptions -> {
                    (python.run + listOf("-m", "nuitka", entryFile)) to
                        "With the options the nuitka-project comments in $entryFile give"
                }

                else -> {
                    (
                        python.run +
                            listOf(
                                "-m", "nuitka", "--onefile", "--output-dir=dist", "--output-filename=$projectName",
                                "--assume-yes-for-downloads", entryFile,
                            )
                    ) to "Guessed: $entryFile as the entry, one file named $projectName in dist/"
                }
            }

        return listOf(
            PythonTask(
                id = "freeze:$id",
                label = "nuitka",
                command = args,
                detail = argsNote,
                needs =
                    if ((System.getProperty("os.name") ?: "").startsWith("Windows")) {
                        emptyMap()
                    } else {
                        mapOf("cc" to "compiles the C that Nuitka writes")
                    },
                missing =
                    missingNuitka ?: if (entryFile == null) "No entry file (main.py, app.py or a package's __main__.py) to compile: Nuitka needs the program's main file." else null,
                env = if (entryFile?.startsWith("src/") == true) mapOf("PYTHONPATH" to "src") else emptyMap(),
                file = entryFile?.let { PathUtils.join(project.subdir, it) },
            ),
        )
    }
}
