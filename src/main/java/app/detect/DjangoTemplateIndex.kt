package app.detect

import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.django.DjangoUrlConf
import com.altatix.projectmodel.python.django.PythonDefinitions
import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

/** Template-file facts in a Python / Django project, read from source. */
class DjangoTemplateIndex(
    /** Root-relative paths of the project's files. */
    private val files: List<String>,
    /** Reads a file's text by path, or null when it can't be read. */
    private val readFile: (String) -> String?,
) {
    val sites: List<DjangoSite> by lazy { DjangoSiteFinder.findSites(files, readFile) }

    /**
     * The index needs the sites, so its first use also runs site discovery.
     */
    val index: TemplateIndex by lazy { TemplateIndex.create(files, sites, readFile) }

    /** Every site's resolved URL conf. */
    val urlConfs: List<Pair<DjangoSite, DjangoUrlConf>> by lazy {
        sites.map { site ->
            site to UrlConfResolver(
                site,
                filesUnder(site.dir),
                readerFor(site.dir),
            ).buildUrlConf()
        }
    }

    /** Template refs found in the scannable Python files, at most [MAX_SCAN_FILES] files. */
    val pythonTemplateRefs: List<TemplateRef> by lazy {
        // The cap counts only scannable Python files, in list order. Files past it are never read.
        files.asSequence()
            .filter { isScannablePython(it) }
            .take(MAX_SCAN_FILES)
            .flatMap { scanPython(it) }
            .toList()
    }

    /** Template refs found in the template files, at most [MAX_SCAN_FILES] files. */
    val htmlTemplateRefs: List<TemplateRef> by lazy {
        // Calling isHtmlTemplate builds the index, and so the sites, on first use.
        files.asSequence()
            .filter { isHtmlTemplate(it) }
            .take(MAX_SCAN_FILES)
            .flatMap { scanHtml(it) }
            .toList()
    }

    /** One file's refs, picked apart from its content: Python goes through the Python scanner, everything else through the HTML scanner. */
    fun scanFile(path: String, text: String): List<TemplateRef> =
        if (path.endsWith(".py")) TemplateRefScanner.findTemplateRefs(path, text)
        else DjangoTemplateScanner.scanTemplate(path, text)

    /** The files a ref points at; URL-name refs point at none. */
    fun resolveTargets(ref: TemplateRef): List<String> = when (ref.target) {
        TemplateTarget.TEMPLATE -> index.findTemplates(ref.value, ref.file)
        TemplateTarget.STATIC -> index.findStaticFiles(ref.value, ref.file)
        TemplateTarget.URL_NAME -> emptyList()
    }

    /** The pattern named [name] in every site's conf, sites that contain [path] first. */
    fun findUrlsByName(name: String, path: String): List<DjangoUrl> =
        urlConfs.sortedWith(SiteOrderComparator(path))
            .mapNotNull { (_, conf) -> conf.named(name) }

    /**
     * Template refs from the Python and template scans whose value names a template of [path] and that resolve to [path].
     */
    fun findIncludingRefs(path: String): List<TemplateRef> {
        // Without a relative name for the path, no ref can match, so the scan of every ref is
        // skipped.
        val relatives = index.listRelativeTemplates(path).toSet()
        if (relatives.isEmpty()) return emptyList()
        return (pythonTemplateRefs + htmlTemplateRefs).filter {
            // A leading slash is dropped, so "/base.html" matches "base.html". A ref counts only
            // when its first resolution is this path. A ref that resolves first to a same-named
            // template elsewhere is left out.
            it.target == TemplateTarget.TEMPLATE && it.value.trimStart('/') in relatives &&
                resolveTargets(it).firstOrNull() == path
        }
    }

    /** URL-name refs whose value is [name]. */
    fun findUrlRefs(name: String): List<TemplateRef> {
        // "shop:cart" gives "cart". A namespaced name matches only refs holding the full
        // "shop:cart", never a bare "cart".
        val bare = name.substringAfterLast(':')
        return (pythonTemplateRefs + htmlTemplateRefs).filter {
            it.target == TemplateTarget.URL_NAME &&
                (it.value == name || (it.value == bare && ':' !in name))
        }
    }

    /** Python definitions for the deepest site containing [path] (else the whole root), cached per site directory. */
    fun findDefinitions(path: String): Pair<String, PythonDefinitions> {
        // The root site (empty dir) always qualifies, and the longest dir wins. The trailing "/"
        // keeps "app" from matching "application/x.py". With no matching site the result is "",
        // the root.
        val siteDir = sites.filter { it.dir.isEmpty() || path.startsWith(it.dir + "/") }
            .maxByOrNull { it.dir.length }
            ?.dir
            .orEmpty()
        // Keyed by site dir, so later paths in the same site reuse one instance.
        val definitions = definitionsCache.getOrPut(siteDir) {
            PythonDefinitions(ModulePathResolver(filesUnder(siteDir)), readerFor(siteDir))
        }
        return siteDir to definitions
    }

    private val definitionsCache = HashMap<String, PythonDefinitions>()

    /**
     * Files under a site directory, relative to it; all files for the root site.
     */
    private fun filesUnder(dir: String): List<String> =
        if (dir.isEmpty()) files
        else files.filter { it.startsWith("$dir/") }.map { it.removePrefix("$dir/") }

    /** The path resolver for a site: takes site-relative paths and reads them relative to the project root. */
    private fun readerFor(dir: String): (String) -> String? =
        if (dir.isEmpty()) readFile
        else { relative -> readFile("$dir/$relative") }

    private fun scanPython(file: String): List<TemplateRef> =
        readFile(file)?.let { TemplateRefScanner.findTemplateRefs(file, it) } ?: emptyList()

    private fun scanHtml(file: String): List<TemplateRef> =
        readFile(file)?.let { DjangoTemplateScanner.scanTemplate(file, it) } ?: emptyList()

    /** Python files outside ignored paths. */
    private fun isScannablePython(path: String): Boolean =
        path.endsWith(".py") && !IgnoredDirFilter.isIgnoredPath(path)

    /** Anything under a configured template root with a known template extension. */
    private fun isHtmlTemplate(path: String): Boolean =
        index.isInTemplateRoot(path) && hasKnownExtension(path)

    /** Puts the root site and sites that contain [query] first; the sort is stable, so the order is otherwise kept. */
    private class SiteOrderComparator(private val query: String) :
        Comparator<Pair<DjangoSite, DjangoUrlConf>> {
        // A stable sort keeps the original order among sites with the same key.
        override fun compare(a: Pair<DjangoSite, DjangoUrlConf>, b: Pair<DjangoSite, DjangoUrlConf>) =
            compareValues(a.first.keyFor(), b.first.keyFor())

        // The key is 0 for the root and for sites whose dir prefixes the query, and 1 otherwise.
        // For example, dir "blog" gives 0 for "blog/views.py" and 1 for "blogs/x.py".
        private fun DjangoSite.keyFor() =
            if (dir.isNotEmpty() && !query.startsWith("$dir/")) 1 else 0
    }

    companion object ExtensionChecks {
        /**
         * Applied separately to the Python scan and the template scan.
         */
        private const val MAX_SCAN_FILES = 4000

        private val knownExtensions = setOf(
            "html", "htm", "txt", "xml", "jinja", "jinja2", "j2", "djhtml", "email", "md",
            "json", "js", "css", "svg",
        )
        private val templateExtensions = setOf("jinja", "jinja2", "j2", "djhtml")

        fun hasTemplateExtension(path: String): Boolean =
            extensionOf(path) in templateExtensions

        fun hasKnownExtension(path: String): Boolean =
            extensionOf(path) in knownExtensions

        /**
         * Only the last path segment counts, and the result is lowercased. "a.b/README" gives "",
         * and "x/BASE.HTML" gives "html".
         */
        private fun extensionOf(path: String): String =
            path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    }
}
