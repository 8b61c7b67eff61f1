package app.detect

import com.altatix.projectmodel.python.web.PythonModule
import com.altatix.projectmodel.python.web.PythonWebApp

/** Builds a [PythonWebApp] for a framework recognised by its [packages], pointing [args] at the app's `module:name`. */
class PythonWebAppResolver(
    private val framework: String,
    override val packages: Set<String>,
    private val aliases: Set<String>,
    private val args: List<String>,
    private val kind: String = "app",
    private val factoryArg: String? = null,
    private val url: String? = null,
) : WebAppFactory {
    /**
     * Returns null unless the module imports one of the framework packages, so other modules never
     * yield an app.
     */
    override fun createApp(path: String, summary: PythonModuleSummary, scope: AppSearchScope): PythonWebApp? {
        if (summary.importNames.none { it in packages }) return null
        val module = PythonModule.fromPath(path)
        // Uses the set's first package and the module's last segment, so module "web.server" is
        // named "<first package> server".
        val name = "${packages.first()} ${module.name.substringAfterLast('.')}"
        // Prefers a module-level assignment that creates the app
        AppLocator.findAssignment(summary, aliases, packages)?.let { assignment ->
            return PythonWebApp(
                framework, path, assignment.line, name, args.substituted("${module.name}:${assignment.name}"),
                env = module.env, kind = kind, url = url,
            )
        }

        // Otherwise a function that builds the app, which needs the extra fallback argument
        val script = factoryArg ?: return null
        // This fallback runs only when a factory argument is configured; without one,
        // factory-function apps are not reported.
        val function = AppLocator.findFunction(summary, aliases, packages) ?: return null
        return PythonWebApp(
            framework, path, function.line, name,
            args.substituted("${module.name}:${function.name}") + script,
            env = module.env, kind = kind, url = url,
        )
    }

    /**
     * Only elements exactly equal to "{target}" are replaced: ["run", "{target}"] with
     * "web.app:app" becomes ["run", "web.app:app"].
     */
    private fun List<String>.substituted(target: String) = map { if (it == "{target}") target else it }
}
