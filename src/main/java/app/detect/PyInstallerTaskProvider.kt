/*
 * Builds PyInstaller freeze tasks. Each top-level .spec file whose source contains an
 * `Analysis(...)` call gets one task. If no spec qualifies and pyinstaller is among the packages,
 * a single guessed one-file build is made from the entry script that ProjectEntryFinder picks.
 * Spec tasks are offered even when pyinstaller is not listed, carrying the missing-dependency hint
 * instead. Specs are recognised by parsing them with SyntaxParser rather than by matching their
 * text.
 */
package app.detect

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

class PyInstallerTaskProvider : TaskProvider {
    override val id = "pyinstaller"

    override fun resolveTasks(
        project: PythonProject,
        python: ResolvedPython,
        packages: Set<String>,
        files: List<String>,
    ): List<PythonTask> {
        val missing =
            PythonTaskFactory.missingDependencyHint(python, "PyInstaller", "pyinstaller", "PyInstaller", packages)
        val specs =
            files
                .filter { entry -> !entry.contains('/') && entry.endsWith(".spec") }
                .sorted()
        // Specs that cannot be read or parsed, or that lack an Analysis call, are dropped.
        val analysis = specs.filter { spec -> hasAnalysisCall(project.settings.read(PathUtils.join(project.subdir, spec))) }
        if (analysis.isNotEmpty()) {
            return analysis.map { spec ->
                PythonTask(
                    id = "freeze:$id:$spec",
                    label = "pyinstaller $spec",
                    command = python.run + listOf("-m", "PyInstaller", "--noconfirm", spec),
                    detail = "Bundles the program as $spec says, into dist/",
                    missing = missing,
                    file = PathUtils.join(project.subdir, spec),
                )
            }
        }
        // This point is reached only when no spec qualified. The guessed build then needs
        // pyinstaller to be listed.
        if (!RequirementsCollector.containsPackage(packages, "pyinstaller")) return emptyList()
        val projectName = ProjectEntryFinder.projectName(project, "app")
        val entryFile = ProjectEntryFinder.guessEntryFile(project, files)
        // This adds src to the import search path for a src layout entry.
        val pathArgs = if (entryFile?.startsWith("src/") == true) listOf("--paths", "src") else emptyList()
        val guessNote =
            entryFile?.let { resolved ->
                "Guessed (no .spec file): $resolved as the entry, one file named $projectName in dist/" +
                    if (pathArgs.isEmpty()) "" else ", src on the import path"
            }
        return listOf(
            PythonTask(
                id = "freeze:$id",
                label = "pyinstaller",
                command = python.run + listOf("-m", "PyInstaller", "--noconfirm", "--onefile", "--name", projectName) + pathArgs + listOfNotNull(entryFile),
                detail = guessNote ?: "No .spec file, and no entry file to guess from",
                missing =
                    missing ?: if (entryFile == null) {
                        "No .spec file and no entry file (main.py, app.py or a package's __main__.py) to start from: write one with `pyi-makespec <your script>`."
                    } else {
                        null
                    },
            ),
        )
    }

    private fun hasAnalysisCall(source: String?): Boolean {
        source ?: return false
        // A parse exception or a null result both count as having no Analysis call.
        val parsed = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: return false
        // The whole function text must equal Analysis, so a qualified call such as x.Analysis(...)
        // does not match.
        return parsed.root().walk().any { node ->
            node.type == "call" && (node.childByField("function")?.let { parsed.text(it) } == "Analysis")
        }
    }
}
