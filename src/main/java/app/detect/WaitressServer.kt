/*
 * Launches a WSGI target with Waitress on a fixed local port that matches its URL.
 */
package app.detect

import com.altatix.projectmodel.python.web.WsgiTarget

/** Waitress serves [WsgiTarget] on localhost:8080. */
object WaitressServer : WsgiServer {
    override val distribution = "waitress"
    override val url = "http://127.0.0.1:8080"

    override fun buildCommand(target: WsgiTarget): List<String> =
        listOf("-m", "waitress", "--listen=127.0.0.1:8080") +
            (if (target.factory) listOf("--call") else emptyList()) +
            "${target.module}:${target.name}"
}
