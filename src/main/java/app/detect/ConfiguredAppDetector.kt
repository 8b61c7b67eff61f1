package app.detect

import com.altatix.projectmodel.python.web.PythonModule
import com.altatix.projectmodel.python.web.PythonWebApp

class ConfiguredAppDetector(
    private val framework: String,
    override val packages: Set<String>,
    private val args: List<String>,
    private val requiredCalls: Set<String> = emptySet(),
    /** Shown before the file name in the title (defaults to the first package). */
    private val command: String? = null,
    private val url: String? = null,
) : WebAppFactory {

    override fun createApp(path: String, summary: PythonModuleSummary, scope: AppSearchScope): PythonWebApp? {
        if (packages.none(summary.importNames::contains)) return null
        // With requiredCalls set, the module must call at least one of them; an empty set skips
        // this check.
        if (requiredCalls.isNotEmpty() && requiredCalls.none(summary.calledNames::contains)) return null

        // For example "src/app/main.py" becomes "main".
        val baseFileName = path.substringAfterLast('/').removeSuffix(".py")
        // packages is non-empty here, since an empty set fails the gate above, so first() cannot
        // throw.
        return PythonWebApp(
            framework = framework,
            file = path,
            line = 1,
            name = "${command ?: packages.first()} $baseFileName",
            // An argument that is exactly "{file}" is replaced by the path
            args = args.map { if (it == "{file}") path else it },
            env = PythonModule.fromPath(path).env,
            program = command,
            url = url,
        )
    }
}
