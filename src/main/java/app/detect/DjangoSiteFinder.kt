/*
 * Finds Django sites. It takes manage.py files outside ignored directories and at most four
 * slashes deep, and keeps the eight shallowest. For each one it re-roots the path list and file
 * reader at that file's directory, then runs project discovery and, when a settings file exists,
 * settings parsing.
 */
package app.detect

import com.altatix.projectmodel.python.django.DjangoSite

object DjangoSiteFinder {
    fun findSites(paths: List<String>, readFile: (String) -> String?): List<DjangoSite> {
        val manifests = paths.filter { it == "manage.py" || it.endsWith("/manage.py") }
        val candidates = manifests.filter { !IgnoredDirFilter.isIgnoredPath(it) && slashDepth(it) <= 4 }
        // Paths of equal depth sort alphabetically, so the same eight are chosen on every run.
        val nearest = candidates.sortedWith(compareBy({ slashDepth(it) }, { sortKey(it) })).take(8)
        return nearest.mapNotNull { manifest ->
            val root = manifest.substringBeforeLast('/', "")
            // A top-level manage.py gives an empty root and an empty prefix, so every path is kept
            // as it is.
            val prefix = if (root.isEmpty()) "" else "$root/"
            val readRelative: (String) -> String? = { name -> readFile("$prefix$name") }
            val files = paths.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }
            val project = DjangoProjectDiscoverer.discoverProject(files, readRelative) ?: return@mapNotNull null
            val layout = project.settingsFile?.let {
                DjangoSettingsParser(ModulePathResolver(files), readRelative).parse(it)
            }
            DjangoSite(root, project, layout)
        }
    }

    private fun slashDepth(path: String) = path.count { it == '/' }
    private fun sortKey(path: String) = path
}
