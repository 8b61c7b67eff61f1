package app.detect

import java.nio.file.Path

/**
 * The dependencies a project declares, plus the environment at [root] in which
 * a module may be looked up when it is not among them.
 */
class AppSearchScope(
    private val names: Set<String>,
    private val root: Path?,
) {
    /**
     * Declared names are checked first. The environment is consulted only when a root is set, by
     * default under the name with '-' replaced by '_', e.g. "my-pkg" becomes "my_pkg".
     */
    fun hasModule(name: String, moduleName: String = name.replace('-', '_')): Boolean {
        if (RequirementsCollector.containsPackage(names, name)) return true
        val sitePackages = root ?: return false
        return PythonEnvironmentScanner.hasModule(sitePackages, moduleName)
    }

    companion object {
        /**
         * Has no declared names and no environment to look in.
         */
        val EMPTY = AppSearchScope(emptySet(), null)
    }
}
