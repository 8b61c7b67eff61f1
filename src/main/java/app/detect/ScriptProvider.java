package app.detect;

import com.altatix.projectmodel.python.script.PythonScript;

import java.util.List;
import java.util.Set;

/**
 * Supplies the {@code PythonScript}s a project defines.
 */
public interface ScriptProvider {
    /**
     * A plain, non-suspending call resolving the project's scripts against paths.
     */
    List<PythonScript> resolveScripts(PythonProject project, Set<String> paths);
}
