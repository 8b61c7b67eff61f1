package app.detect;

import com.altatix.projectmodel.python.ResolvedPython;
import com.altatix.projectmodel.python.task.PythonTask;

import java.util.List;
import java.util.Set;

/**
 * Supplies the {@code PythonTask}s a project defines.
 */
public interface TaskProvider {
    /** Resolve this source's tasks against {@code python}. */
    List<PythonTask> resolveTasks(PythonProject project, ResolvedPython python, Set<String> names,
                                  List<String> paths);
}
