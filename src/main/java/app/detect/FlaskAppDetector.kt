/*
 * Detects a Flask app created by a Flask(...) call, first as an assignment and otherwise inside a
 * function, and builds a "flask run" launch in debug mode. The --app target leaves out the
 * attribute for the names in appVariables and factoryNames, and a WsgiTarget is attached as well.
 */
package app.detect

import com.altatix.projectmodel.python.web.PythonModule
import com.altatix.projectmodel.python.web.PythonWebApp
import com.altatix.projectmodel.python.web.WsgiTarget

class FlaskAppDetector : WebAppFactory {

    override val packages = setOf("flask")

    override fun createApp(path: String, summary: PythonModuleSummary, scope: AppSearchScope): PythonWebApp? {
        if ("flask" !in summary.importNames) return null

        val module = PythonModule.fromPath(path)
        val shortName = module.name.substringAfterLast('.')

        val assignment = AppLocator.findAssignment(summary, callees, packages)
        val function = if (assignment == null) {
            AppLocator.findFunction(summary, callees, packages) ?: return null
        } else {
            null
        }

        // For example, module "web.main" with "server = Flask(...)" gives "web.main:server", while
        // "app = Flask(...)" gives just "web.main".
        val appTarget =
            if (assignment != null) {
                if (assignment.name in appVariables) {
                    module.name
                } else {
                    "${module.name}:${assignment.name}"
                }
            } else {
                // A function with any other name is passed with "()" so that flask calls it as a
                // factory.
                if (function!!.name in factoryNames) {
                    module.name
                } else {
                    "${module.name}:${function.name}()"
                }
            }

        val name = assignment?.name ?: function!!.name
        // factory is true exactly when the app was found through a function.
        val target = WsgiTarget(module.name, name, factory = assignment == null)

        return PythonWebApp(
            framework = "Flask",
            file = path,
            line = assignment?.line ?: function!!.line,
            name = "flask $shortName",
            args = listOf("-m", "flask", "--app", appTarget, "run", "--debug"),
            env = module.env,
            url = "http://127.0.0.1:5000",
            wsgi = target,
        )
    }

    companion object {
        private val callees = setOf("Flask")
        private val appVariables = setOf("app", "application")
        private val factoryNames = setOf("create_app", "make_app")
    }
}
