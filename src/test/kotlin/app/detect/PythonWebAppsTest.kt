/*
 * Runs AppDetector over Python sources written to a temporary directory and compares each detected
 * app as one flattened line. The detect helper writes every entry. It then passes the names, a
 * reader over the same directory and a search scope. Finally it renders framework, kind,
 * file:line, name, joined arguments, environment, URL and program, so a single list comparison
 * covers every field and the output order.
 */
package app.detect

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** W1: runnable web and worker apps with their launch arguments. */
class PythonWebAppsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Tests that pass no scope run with AppSearchScope.EMPTY.
     */
    private fun detect(files: Map<String, String>, scope: AppSearchScope = AppSearchScope.EMPTY): List<String> {
        files.forEach { (name, text) ->
            dir.resolve(name).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text.trimIndent()) }
        }
        return AppDetector.detect(files.keys.toList(), { Files.readString(dir.resolve(it)) }, scope)
            .map { "${it.framework} ${it.kind} ${it.file}:${it.line} ${it.name} | ${it.args.joinToString(" ")} | ${it.env} ${it.url} ${it.program}" }
    }

    @Test
    fun fastApiAndFlaskAppsGetTheirLaunchArguments() {
        val apps = detect(
            mapOf(
                "src/api/main.py" to """
                    from fastapi import FastAPI

                    app = FastAPI()
                """,
                "web.py" to """
                    from flask import Flask

                    def create_app():
                        return Flask(__name__)
                """,
            ),
            AppSearchScope(setOf("gunicorn", "flask"), null),
        )
        assertEquals(
            listOf(
                "Flask app web.py:3 flask web | -m flask --app web run --debug | {} http://127.0.0.1:5000 null",
                "Flask app web.py:3 gunicorn web | -m gunicorn web:create_app() --reload | {} http://127.0.0.1:8000 null",
                "FastAPI app src/api/main.py:3 uvicorn main | -m uvicorn api.main:app --reload | {PYTHONPATH=src} http://127.0.0.1:8000 null",
            ),
            apps,
        )
    }

    @Test
    fun otherDetectorsGiveWorkersFactoriesClisAndIniApps() {
        val apps = detect(
            mapOf(
                "worker.py" to """
                    from celery import Celery

                    app = Celery("proj")
                """,
                "settings.py" to "CELERY_BEAT_SCHEDULE = {}\n",
                "server.py" to """
                    from sanic import Sanic

                    def build():
                        return Sanic("s")
                """,
                "chat.py" to "import chainlit as cl\n",
                "dash.py" to "import panel as pn\n",
                "svc/api.py" to """
                    import falcon

                    api = falcon.App()
                """,
                "development.ini" to "[app:main]\nuse = egg:shop\n\n[server:main]\nlisten = *:6543\n",
            ),
        )
        // The ini app's port 6543 comes from listen = *:6543, and Sanic's build factory adds
        // --factory. Falcon in svc/api.py gets module svc.api with no PYTHONPATH, as there is no
        // src. Chainlit runs through its own program rather than -m. The panel import in dash.py
        // yields nothing. A beat scheduler entry is expected beside the worker, with settings.py
        // holding a beat schedule.
        assertEquals(
            listOf(
                "Pyramid app development.ini:1 pserve development | -m pyramid.scripts.pserve development.ini --reload | {} http://127.0.0.1:6543 null",
                "Sanic app server.py:3 sanic server | -m sanic server:build --dev --factory | {} http://127.0.0.1:8000 null",
                "Celery worker worker.py:3 celery worker | -m celery -A worker:app worker --loglevel=INFO | {} null null",
                "Chainlit app chat.py:1 chainlit chat | run chat.py -w | {} http://localhost:8000 chainlit",
                "Falcon app svc/api.py:3 gunicorn api | -m gunicorn svc.api:api --reload | {} http://127.0.0.1:8000 null",
                "Celery scheduler worker.py:3 celery worker beat | -m celery -A worker:app beat --loglevel=INFO | {} null null",
            ),
            apps,
        )
        // A [pipeline:main] section is accepted in place of [app:main], and port = 8080 sets the
        // URL.
        val pipeline = PyramidAppDiscovery.discoverPyramidApps(listOf("production.ini")) { "[pipeline:main]\npipeline = translogger myapp\n\n[server:main]\nport = 8080\n" }
        assertEquals(listOf("http://127.0.0.1:8080"), pipeline.map { it.url })
    }
}
