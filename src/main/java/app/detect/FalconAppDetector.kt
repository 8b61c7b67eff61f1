/*
 * Detects a Falcon app in a module that imports falcon and builds its launch configuration. It
 * takes the first assignment whose origin is a Falcon app class, or else the first function with
 * such an origin, and treats that function as a factory. An ASGI class selects a detected ASGI
 * server; otherwise a picked WSGI server runs the target.
 */
package app.detect

import com.altatix.projectmodel.python.web.AsgiServer
import com.altatix.projectmodel.python.web.PythonModule
import com.altatix.projectmodel.python.web.PythonWebApp
import com.altatix.projectmodel.python.web.WsgiTarget

class FalconAppDetector : WebAppFactory {

    override val packages = setOf("falcon")

    override fun createApp(path: String, summary: PythonModuleSummary, scope: AppSearchScope): PythonWebApp? {
        if ("falcon" !in summary.importNames) return null

        val module = PythonModule.fromPath(path)
        val shortName = module.name.substringAfterLast('.')

        // Origins are compared as whole qualified names, unlike the first/last segment match in
        // AppLocator, so "falcon.App" must appear exactly.
        val assignment = summary.assignments.firstOrNull { it.origin in asgiAppClasses || it.origin in wsgiAppClasses }
        val function =
            if (assignment == null) {
                summary.functions.firstOrNull { function ->
                    function.origins.any { it in asgiAppClasses || it in wsgiAppClasses }
                } ?: return null
            } else {
                null
            }

        // For a function, ASGI wins if any of its origins is falcon.asgi.App, even when other
        // origins are WSGI classes.
        val asgi = assignment?.origin in asgiAppClasses ||
            function?.origins.orEmpty().any { it in asgiAppClasses }
        val name = assignment?.name ?: function!!.name
        val line = assignment?.line ?: function!!.line

        if (asgi) {
            // factory is true only when the app comes from a function.
            val server = AsgiServer.detect(scope, factory = function != null)
            return PythonWebApp(
                framework = "Falcon",
                file = path,
                line = line,
                name = "${server.distribution} $shortName",
                args = server.args("${module.name}:$name", factory = function != null, scope),
                env = module.env,
                url = server.url,
            )
        }
        // Reached only for falcon.App or falcon.API origins.
        val wsgi = WsgiServer.pick(scope)
        return PythonWebApp(
            framework = "Falcon",
            file = path,
            line = line,
            name = "${wsgi.distribution} $shortName",
            args = wsgi.buildCommand(WsgiTarget(module.name, name, factory = function != null)),
            env = module.env,
            url = wsgi.url,
        )
    }

    companion object {
        private val asgiAppClasses = setOf("falcon.asgi.App")
        private val wsgiAppClasses = setOf("falcon.App", "falcon.API")
    }
}
