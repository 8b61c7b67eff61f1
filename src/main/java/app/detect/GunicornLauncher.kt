/*
 * Runs a WSGI target with gunicorn in reload mode and appends "()" to factory targets, as in
 * "pkg.app:create_app()".
 */
package app.detect

import com.altatix.projectmodel.python.web.WsgiTarget

object GunicornLauncher : WsgiServer {

    override val distribution = "gunicorn"
    override val url = "http://127.0.0.1:8000"

    override fun buildCommand(target: WsgiTarget): List<String> {
        val name = "${target.module}:${target.name}${if (target.factory) "()" else ""}"
        return listOf("-m", "gunicorn", name, "--reload")
    }
}
