package app.detect

import com.altatix.projectmodel.python.web.AsgiServer
import com.altatix.projectmodel.python.web.PythonModule
import com.altatix.projectmodel.python.web.PythonWebApp

/**
 * A generic detector for ASGI frameworks. [packages] is both the import gate and
 * the set of valid origin modules for the app.
 */
class GenericAppDetector(
    private val framework: String,
    override val packages: Set<String>,
    private val appNames: Set<String>,
) : WebAppFactory {

    override fun createApp(path: String, summary: PythonModuleSummary, scope: AppSearchScope): PythonWebApp? {
        // The module must import at least one of packages; otherwise there is nothing for this
        // detector to find.
        if (packages.none(summary.importNames::contains)) return null

        val module = PythonModule.fromPath(path)
        val shortName = module.name.substringAfterLast('.')

        // A module-level assignment wins over a factory function; functions are searched only when
        // no assignment matches.
        val assignment = AppLocator.findAssignment(summary, appNames, packages)
        if (assignment != null) {
            val server = AsgiServer.detect(scope)
            return PythonWebApp(
                framework = framework,
                file = path,
                line = assignment.line,
                name = "${server.distribution} $shortName",
                args = server.args("${module.name}:${assignment.name}", factory = false, scope),
                env = module.env,
                url = server.url,
            )
        }

        val function = AppLocator.findFunction(summary, appNames, packages) ?: return null
        // A factory function target sets factory to true, both when picking the server and
        // when building its arguments.
        val server = AsgiServer.detect(scope, factory = true)
        return PythonWebApp(
            framework = framework,
            file = path,
            line = function.line,
            name = "${server.distribution} $shortName",
            args = server.args("${module.name}:${function.name}", factory = true, scope),
            env = module.env,
            url = server.url,
        )
    }
}
