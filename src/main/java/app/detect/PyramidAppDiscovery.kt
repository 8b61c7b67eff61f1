package app.detect

import com.altatix.projectmodel.python.web.PythonWebApp

/**
 * Finds Pyramid applications configured by an `.ini` file at the project root or one directory below it.
 */
object PyramidAppDiscovery {
    private val defaultEntries = listOf("app:main", "pipeline:main", "composite:main")

    /**
     * At most one '/' limits matches to the root or one directory below, and hidden files are
     * skipped. False sorts before true, so `development.ini` comes first.
     */
    fun discoverPyramidApps(paths: List<String>, readIni: (String) -> String?): List<PythonWebApp> = paths
        .filter { it.endsWith(".ini") && it.count { each -> each == '/' } <= 1 && !it.substringAfterLast('/').startsWith(".") }
        // `development.ini` first, then by path
        .sortedWith(compareBy({ it.substringAfterLast('/') != "development.ini" }, { it }))
        .mapNotNull { path ->
            val ini = IniFile.parse(readIni(path) ?: return@mapNotNull null) ?: return@mapNotNull null
            // The first of these sections with a `use` key (a pipeline's `pipeline` key) is the
            // entry; files with none are skipped.
            val entry = defaultEntries.firstOrNull { ini.getValue(it, if (it == "pipeline:main") "pipeline" else "use") != null } ?: return@mapNotNull null
            val line = ini.sectionLines[entry] ?: 1
            PythonWebApp(
                framework = "Pyramid",
                file = path,
                line = line,
                name = "pserve ${path.substringAfterLast('/').removeSuffix(".ini")}",
                args = listOf("-m", "pyramid.scripts.pserve", path, "--reload"),
                url = serverUrl(ini),
            )
        }

    private fun serverUrl(ini: IniFile): String? {
        // Only the first whitespace-separated `listen` address is used.
        val listen = ini.getValue("server:main", "listen")?.trim()?.split(Regex("\\s+"))?.firstOrNull()
        val host: String
        val port: String
        if (listen != null && listen.contains(':')) {
            // Splitting at the last colon keeps a host that contains colons whole.
            host = listen.substringBeforeLast(':')
            port = listen.substringAfterLast(':')
        } else {
            host = ini.getValue("server:main", "host") ?: "127.0.0.1"
            port = ini.getValue("server:main", "port") ?: return null
        }
        // A non-numeric port gives no URL rather than a broken one.
        if (port.toIntOrNull() == null) return null
        val displayHost = when (host) {
            "*", "0.0.0.0", "" -> "127.0.0.1"
            else -> host
        }
        return "http://$displayHost:$port"
    }
}
