/*
 * Finds runnable Python web apps and workers in a project and returns at most eight. Pyramid
 * discovery runs first. Then ranked paths are read and prefiltered by package text. Each surviving
 * file is parsed once and offered to the detectors in list order. A found WSGI target also adds a
 * served copy per available server, and Celery beat entries are derived from workers once any
 * scanned file declares a schedule.
 */
package app.detect

import com.altatix.projectmodel.python.web.PythonWebApp

object AppDetector {

    /** The built-in detectors, one factory per engine family. */
    val apps: List<WebAppFactory> = listOf(
        GenericAppDetector("FastAPI", setOf("fastapi"), setOf("FastAPI")),
        GenericAppDetector("Starlette", setOf("starlette"), setOf("Starlette")),
        GenericAppDetector("Litestar", setOf("litestar"), setOf("Litestar")),
        GenericAppDetector("Quart", setOf("quart"), setOf("Quart")),
        GenericAppDetector("BlackSheep", setOf("blacksheep"), setOf("Application")),
        FalconAppDetector(),
        FlaskAppDetector(),
        PythonWebAppResolver(
            "Sanic",
            packages = setOf("sanic"),
            aliases = setOf("Sanic"),
            args = listOf("-m", "sanic", "{target}", "--dev"),
            factoryArg = "--factory",
            url = "http://127.0.0.1:8000",
        ),
        PythonWebAppResolver(
            "Celery",
            packages = setOf("celery"),
            aliases = setOf("Celery"),
            args = listOf("-m", "celery", "-A", "{target}", "worker", "--loglevel=INFO"),
            kind = "worker",
        ),
        ConfiguredAppDetector(
            "Streamlit",
            packages = setOf("streamlit"),
            args = listOf("-m", "streamlit", "run", "{file}"),
            url = "http://localhost:8501",
        ),
        ConfiguredAppDetector(
            "Panel",
            packages = setOf("panel"),
            args = listOf("-m", "panel", "serve", "{file}", "--autoreload"),
            requiredCalls = setOf("servable"),
            url = "http://localhost:5006",
        ),
        ConfiguredAppDetector(
            "Chainlit",
            packages = setOf("chainlit"),
            args = listOf("run", "{file}", "-w"),
            command = "chainlit",
            url = "http://localhost:8000",
        ),
        PackageAppSpec("Gradio", setOf("gradio"), setOf("launch"), "http://127.0.0.1:7860"),
        PackageAppSpec("Dash", setOf("dash"), setOf("run", "run_server"), "http://127.0.0.1:8050"),
        PackageAppSpec("NiceGUI", setOf("nicegui"), setOf("run"), "http://127.0.0.1:8080"),
        PackageAppSpec("Tornado", setOf("tornado"), setOf("start"), url = null),
        PackageAppSpec("aiohttp", setOf("aiohttp"), setOf("run_app"), "http://127.0.0.1:8080"),
        PackageAppSpec("Bottle", setOf("bottle"), setOf("run"), "http://127.0.0.1:8080"),
        PackageAppSpec("Robyn", setOf("robyn"), setOf("start"), "http://127.0.0.1:8080"),
        PackageAppSpec("FastHTML", setOf("fasthtml"), setOf("serve"), "http://127.0.0.1:5001"),
        PackageAppSpec("Flet", setOf("flet"), setOf("app", "run"), url = null),
    )

    /**
     * Priority order for ranking: a path equal to an earlier entry sorts ahead, so main.py is
     * tried before app.py. Paths match whole, so pkg/main.py gets no rank.
     */
    val entryFiles = listOf(
        "main.py", "app.py", "server.py", "api.py", "asgi.py", "wsgi.py", "run.py",
        "worker.py", "tasks.py", "celery_app.py", "app/main.py", "app/__init__.py",
        "app/app.py", "api/main.py", "src/main.py", "src/app.py",
    )

    fun detect(
        files: List<String>,
        readSource: (String) -> String?,
        scope: AppSearchScope,
    ): List<PythonWebApp> {
        // Every package a detector cares about; lets files that mention none of them be skipped early.
        val interestingPackages = apps.flatMap { it.packages }.toSet()

        // Pyramid apps come first and fill slots in the same cap of eight before any ranked file
        // is read.
        val found = PyramidAppDiscovery.discoverPyramidApps(files, readSource).take(8).toMutableList()
        var sawBeatSchedule = false

        // At most 400 ranked files are read, and the loop stops once eight apps are held. One
        // file's WSGI variants can still push the list past eight until the final trim.
        for (file in rankPythonFiles(files).take(400)) {
            if (found.size >= 8) break
            val source = readSource(file) ?: continue
            // Without case, so a Django settings module's CELERY_BEAT_SCHEDULE is read too.
            if (interestingPackages.none { source.contains(it, ignoreCase = true) }) continue

            val summary = PythonModuleSummary.parse(source)
            // The flag accumulates over every file that passes the prefilter, even one where no
            // detector returns an app.
            sawBeatSchedule = sawBeatSchedule || hasBeatSchedule(summary)

            // The first factory returning an app wins, and later factories are not asked about
            // that file.
            val app = apps.firstNotNullOfOrNull { it.createApp(file, summary, scope) } ?: continue
            found += app
            // A module-level WSGI object also gets a served variant per server the scope offers.
            val target = app.wsgi ?: continue
            WsgiServer.serversFor(scope).forEach { wsgi ->
                found += app.copy(
                    name = "${wsgi.distribution} ${app.name.substringAfter(' ')}",
                    args = wsgi.buildCommand(target),
                    url = wsgi.url,
                )
            }
        }

        // Celery beat is derived from each worker once the sources declare a periodic schedule.
        if (sawBeatSchedule) {
            // Beat copies swap the worker subcommand, so [-m, celery, -A, {target}, worker,
            // --loglevel=INFO] gets beat in place of worker. They are appended last, so the final
            // trim drops them first.
            found += found
                .filter { it.framework == "Celery" && it.kind == "worker" }
                .map { app ->
                    app.copy(
                        kind = "scheduler",
                        name = "${app.name} beat",
                        args = app.args.map { if (it == "worker") "beat" else it },
                    )
                }
        }

        return found.take(8)
    }

    /**
     * True when a known beat key is assigned or passed as a keyword, or add_periodic_task is
     * called. Names are compared exactly, unlike the case-insensitive prefilter.
     */
    private fun hasBeatSchedule(summary: PythonModuleSummary): Boolean =
        beatKeys.any { it in summary.assignedNames || it in summary.keywordNames } ||
            "add_periodic_task" in summary.calledNames

    /**
     * Sorts by entry-file priority, then fewer slashes, then plain path text. For example, main.py
     * comes before app.py, and tools/x.py comes before a/b/y.py.
     */
    fun rankPythonFiles(files: List<String>): List<String> =
        files
            .filter { it.endsWith(".py") && isDeployablePath(it) }
            .sortedWith(compareBy({ entryRank(it) }, { pathDepth(it) }, { it.asKey() }))

    // A deployable server file lives at most three directories down, outside test, build,
    // environment and hidden directories.
    private fun isDeployablePath(path: String): Boolean {
        // Paths are split on forward slashes, so a/b/c/d/app.py has four directories and is
        // rejected, while src/app.py passes.
        val parts = path.split("/")
        val name = parts.last()
        val dirs = parts.dropLast(1)
        if (dirs.size > 3) return false
        if (dirs.any { it in skipDirs || it.startsWith(".") }) return false
        // A test module that spins one up in-process is not a server to deploy.
        if (name.startsWith("test_") || name.endsWith("_test.py")) return false
        if (name == "conftest.py" || name == "setup.py" || name == "manage.py") return false
        if (name == "noxfile.py") return false
        return true
    }

    private fun entryRank(path: String): Int {
        val index = entryFiles.indexOf(path)
        return if (index >= 0) index else Int.MAX_VALUE
    }

    private fun pathDepth(path: String): Int = path.count { it == '/' }

    private fun String.asKey(): String = this

    /**
     * A directory matches only by exact name at any level, so tests/ is skipped but
     * integration_tests/ is not.
     */
    private val skipDirs = setOf(
        "tests", "test", "testing", "migrations", "alembic", "venv", "env",
        "site-packages", "node_modules", "build", "dist", "docs", "__pycache__",
    )

    private val beatKeys = setOf("beat_schedule", "CELERY_BEAT_SCHEDULE", "CELERYBEAT_SCHEDULE")
}
