/*
 * Builds an index of template and static root folders from a project's file list and answers
 * lookups by joining a relative path onto those roots. Create collects candidate roots in priority
 * order: Django settings and app folders first, then Flask/Quart apps and blueprints found by
 * parsing Python sources, then any folder named templates or static. It keeps only roots that are
 * real directories of the kept files. Lookups order the roots by how closely their project
 * encloses the requesting file and return only joined paths present in the same file set.
 */
package app.detect

import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.template.TemplateRoot

/** Resolves template and static paths to real files in the project. */
class TemplateIndex private constructor(
    val templateRoots: List<TemplateRoot>,
    /** Static roots: Django `STATICFILES_DIRS`, per-app and Flask `static/` folders, plus fallback `static` folders. */
    val staticRoots: List<TemplateRoot>,
    private val projectFiles: Set<String>,
) {
    /** Whether [path] lives under one of the template roots. */
    fun isInTemplateRoot(path: String): Boolean =
        templateRoots.any { path.startsWith(it.dir + "/") }

    /** Existing project files a template path like "base/x.html" could refer to. */
    fun findTemplates(path: String, fromFile: String): List<String> =
        resolveRoots(templateRoots, path, fromFile)

    /** Existing project files a static path could refer to. */
    fun findStaticFiles(path: String, fromFile: String): List<String> =
        resolveRoots(staticRoots, path, fromFile)

    /**
     * Returns the path relative to each template root it lies under. For example,
     * "site/templates/base.html" with root "site/templates" yields "base.html"; nested roots can
     * give several names, and distinct drops repeats.
     */
    fun listRelativeTemplates(path: String): List<String> =
        templateRoots.mapNotNull { root ->
            path.takeIf { it.startsWith(root.dir + "/") }?.removePrefix(root.dir + "/")
        }.distinct()

    /**
     * Roots whose project contains fromFile get the key minus the project length, so deeper
     * projects sort first. Other roots get key 1, and ties keep their index. With fromFile
     * "shop/views.py", project "shop" gets -4, project "" gets 0, and "blog" gets 1.
     */
    private fun resolveRoots(roots: List<TemplateRoot>, path: String, fromFile: String): List<String> {
        val rel = path.trimStart('/')
        // An empty path or any ".." segment yields no match, so a lookup cannot climb out of a
        // root.
        if (rel.isEmpty() || rel.split('/').contains("..")) return emptyList()
        // Prefer roots whose project contains [fromFile], deepest project first; otherwise keep the original order.
        return roots
            .withIndex()
            .sortedWith(compareBy({ (_, r) -> if (isWithinDir(fromFile, r.project)) -r.project.length else 1 }, { it.index }))
            .map { it.value }
            .map { normalizeJoin(it.dir, rel) }
            .filter { it in projectFiles }
            .distinct()
    }

    companion object {
        /** Constructor names that create a Flask-style app. */
        private val frameworkNames: Set<String> = setOf("Flask", "Quart")

        /**
         * The constructor is private, so this is the only way to get an index, and its root order
         * decides both lookup order and which duplicate survives.
         */
        fun create(files: List<String>, sites: List<DjangoSite>, readSource: (String) -> String?): TemplateIndex {
            val relFiles: MutableSet<String> = files.filter { !IgnoredDirFilter.isIgnoredPath(it) }.toHashSet()
            val prefixes: MutableSet<String> = HashSet()
            for (f in relFiles) {
                // Adds every directory prefix of each file: "a/b/c.html" adds "a" and "a/b".
                // indexOf returns -1 at the end, and a slash at index 0 also ends the loop.
                var i: Int = f.indexOf('/')
                while (i > 0) {
                    prefixes.add(f.substring(0, i))
                    i = f.indexOf('/', i + 1)
                }
            }

            val configured: MutableList<TemplateRoot> = ArrayList()
            val staticConfigured: MutableList<TemplateRoot> = mutableListOf()
            for (site in sites) {
                // Template dirs: explicit DIRS plus per-app templates/.
                val layout = site.layout
                if (layout != null) {
                    val templateDirs = layout.templateDirs
                    if (templateDirs != null) {
                        for (dir in templateDirs) configured.add(TemplateRoot(site.path(dir), site.dir, "DIRS"))
                    }
                }
                // App template folders count when the site has no layout or its layout enables app
                // dirs.
                if (layout == null || layout.appDirs) {
                    for (base in site.appFolders) configured.add(TemplateRoot(normalizeJoin(base, "templates"), site.dir, "app"))
                }

                // Static roots: STATICFILES_DIRS plus per-app static/.
                if (layout != null) {
                    val staticDirs = layout.staticDirs
                    if (staticDirs != null) {
                        for (dir in staticDirs) staticConfigured.add(TemplateRoot(site.path(dir), site.dir, "STATICFILES_DIRS"))
                    }
                }
                // Per-app static folders are added whether or not a layout exists.
                for (base in site.appFolders) staticConfigured.add(TemplateRoot(normalizeJoin(base, "static"), site.dir, "app"))
            }
            // Flask roots go in after the Django ones but before the fallback folders.
            collectFlaskApps(relFiles, readSource, configured, staticConfigured)

            // Fallback: any "templates" / "static" folder in the project, shallowest first.
            val nested: MutableList<String> = prefixes.filter { it == "templates" || it.endsWith("/templates") }.toMutableList()
            // Sorts by slash count, then by the path itself, so "templates" (0) precedes
            // "web/templates" (1).
            nested.sortWith(compareBy<String> { templateDepthKey(it) }.thenBy { templatePathKey(it) })
            // The project is the parent folder, or "" at top level, which isWithinDir treats as
            // enclosing every file.
            for (rel in nested) configured.add(TemplateRoot(rel, rel.substringBeforeLast('/', ""), "folder"))
            val statics: MutableList<String> = prefixes.filter { it == "static" || it.endsWith("/static") }.toMutableList()
            statics.sortWith(compareBy<String> { staticDepthKey(it) }.thenBy { staticPathKey(it) })
            for (rel in statics) staticConfigured.add(TemplateRoot(rel, rel.substringBeforeLast('/', ""), "folder"))

            // Keeps only roots that are a directory of some kept file. distinctBy keeps the first
            // root with a given dir, so earlier sources win over later fallback ones.
            val roots: List<TemplateRoot> = configured.filter { it.dir.isNotEmpty() && it.dir in prefixes }.distinctBy { it.dir }
            val staticRoots: List<TemplateRoot> = staticConfigured.filter { it.dir.isNotEmpty() && it.dir in prefixes }.distinctBy { it.dir }
            return TemplateIndex(roots, staticRoots, relFiles)
        }

        /** Finds template folders of Flask/Quart apps and blueprints. */
        private fun collectFlaskApps(files: Set<String>, readSource: (String) -> String?, roots: MutableList<TemplateRoot>, staticRoots: MutableList<TemplateRoot>) {
            // Flask() apps default to templates/; Blueprint(template_folder=...) is explicit.
            val appRoots: MutableList<TemplateRoot> = ArrayList()
            val blueprintRoots: MutableList<TemplateRoot> = ArrayList()
            // At most 4000 Python files are scanned, in sorted order, so the same files are picked
            // on every run.
            val scanned: List<String> = files.filter { it.endsWith(".py") }.sorted().take(4000)

            for (file in scanned) {
                // Stop once enough roots were found.
                if (appRoots.size + blueprintRoots.size > 400) break

                val source = readSource(file) ?: continue
                // A cheap text check skips parsing files that cannot contain a matching call.
                if ("Flask(" !in source && "Quart(" !in source && "Blueprint(" !in source) continue

                // Files that fail to parse are skipped rather than aborting the scan.
                val tree = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: continue
                val fileDir = file.substringBeforeLast('/', "")
                for (call in tree.root().descendants().filter { isCallNode(it) }) {
                    val funcName = PythonSyntaxHelper.getFunctionName(tree, call)
                    if (funcName == null || (funcName !in frameworkNames && funcName != "Blueprint")) continue

                    val args: List<SyntaxNode> = call.childByField("arguments")?.children() ?: emptyList()
                    val keyword: SyntaxNode? = args.firstOrNull { arg ->
                        arg.type() == "keyword_argument" &&
                            arg.childByField("name")?.let { tree.nodeText(it) } == "template_folder"
                    }
                    val templateFolder: String? = keyword?.childByField("value")?.let { SyntaxNodeReader.stringValue(tree, it) }
                    // An app without template_folder defaults to "templates"; its static root is
                    // always "static" beside the file.
                    if (funcName in frameworkNames) {
                        val folder = templateFolder ?: "templates"
                        appRoots.add(TemplateRoot(normalizeJoin(fileDir, folder), fileDir, "Flask app"))
                        staticRoots.add(TemplateRoot(normalizeJoin(fileDir, "static"), fileDir, "Flask app"))
                    } else if (templateFolder != null) {
                        blueprintRoots.add(TemplateRoot(normalizeJoin(fileDir, templateFolder), fileDir, "blueprint"))
                    }
                }
            }

            // App roots go before blueprint roots, whatever the order of the files they came from.
            roots.addAll(appRoots)
            roots.addAll(blueprintRoots)
        }

        /**
         * An empty dir stands for the whole project.
         */
        private fun isWithinDir(path: String, dir: String): Boolean = dir.isEmpty() || path.startsWith("$dir/")

        /**
         * Joins and resolves segments: ("app/sub", "../templates") gives "app/templates". "" and
         * "." are skipped, so doubled slashes collapse, and ".." at the top is dropped without
         * error.
         */
        private fun normalizeJoin(base: String, url: String): String {
            val segs: MutableList<String> = base.split('/').filter { it.isNotEmpty() }.toMutableList<String>()
            for (part in url.split('/')) {
                when (part) {
                    "", "." -> {}
                    ".." -> if (segs.isNotEmpty()) segs.removeAt(segs.size - 1)
                    else -> segs.add(part)
                }
            }
            return segs.joinToString("/")
        }

        /**
         * The depth key is the slash count and the path key is the string itself, used for the
         * fallback ordering.
         */
        private fun templateDepthKey(it: String): Comparable<*> =
            it.count { ch -> ch == '/' }

        private fun templatePathKey(it: String): Comparable<*> =
            it

        private fun staticDepthKey(it: String): Comparable<*> =
            it.count { ch -> ch == '/' }

        private fun staticPathKey(it: String): Comparable<*> =
            it

        private fun isCallNode(node: SyntaxNode): Boolean =
            node.type() == "call"
    }
}
