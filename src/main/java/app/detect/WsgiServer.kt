package app.detect

import com.altatix.projectmodel.python.web.WsgiTarget

/**
 * How a WSGI server is launched for a [WsgiTarget].
 */
sealed interface WsgiServer {
    val distribution: String
    val url: String

    /** Builds the Python arguments that serve [target]. */
    fun buildCommand(target: WsgiTarget): List<String>

    companion object {
        private val servers: List<WsgiServer> = listOf(GunicornLauncher, WaitressServer)

        /** The servers whose distribution [scope] has. */
        fun serversFor(scope: AppSearchScope): List<WsgiServer> =
            servers.filter { scope.hasModule(it.distribution) }

        /** The first available server, else Gunicorn. */
        fun pick(scope: AppSearchScope): WsgiServer =
            serversFor(scope).firstOrNull() ?: GunicornLauncher
    }
}
