package app.detect;

import com.altatix.projectmodel.python.web.PythonWebApp;

import java.util.Set;

/**
 * Builds a framework's {@code PythonWebApp}.
 */
public interface WebAppFactory {

    /** The packages that signal this framework. */
    Set<String> getPackages();

    /**
     * Construct the app for a project of this framework.
     */
    PythonWebApp createApp(String entryPoint, PythonModuleSummary entrySummary, AppSearchScope mountSearchScope);
}
