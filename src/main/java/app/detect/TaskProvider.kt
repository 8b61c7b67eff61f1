package app.detect

import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.task.PythonTask

/**
 * Supplies the `PythonTask`s a project defines.
 */
interface TaskProvider {
    /** The id this provider is known by. */
    val id: String

    /** Resolve this source's tasks against `python`. */
    fun resolveTasks(project: PythonProject, python: ResolvedPython, names: Set<String>,
                     paths: List<String>): List<PythonTask>
}
