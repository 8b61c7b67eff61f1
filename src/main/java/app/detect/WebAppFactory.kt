package app.detect

import com.altatix.projectmodel.python.web.PythonWebApp

/**
 * Builds a framework's `PythonWebApp`.
 */
interface WebAppFactory {

    /** The packages that signal this framework. */
    val packages: Set<String>

    /**
     * Construct the app for a project of this framework.
     */
    fun createApp(entryPoint: String, entrySummary: PythonModuleSummary, mountSearchScope: AppSearchScope): PythonWebApp?
}
