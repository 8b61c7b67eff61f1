/*
 * Builds a tree of Django URL entries for one site by statically reading its Python URLconf
 * modules, starting from ROOT_URLCONF or from a `urls.py` found beside the settings.
 * `buildUrlConf` creates one `UrlConfWalker`, whose `readInclude` loads a module, uses
 * `collectPatterns` and `readPatternList` to gather the `urlpatterns` entries, and hands each
 * entry to `buildUrl`. `buildUrl` and `buildIncludedUrl` recurse into included modules, inline
 * lists and named lists, carrying a URL prefix, a joined namespace and a guard flag down the tree.
 * Anything that cannot be read statically becomes a note in the shared `problems` list or a
 * `DjangoUrl` with a `note`, rather than an error.
 */
package app.detect

import com.altatix.projectmodel.python.django.DjangoSite
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.django.DjangoUrlConf
import com.altatix.projectmodel.python.django.DjangoView
import com.altatix.projectmodel.python.django.PythonDefinition
import com.altatix.projectmodel.python.django.PythonDefinitions
import kotlin.jvm.internal.Ref

/**
 * Reads the URLconf modules of a Django site — `urlpatterns`, `include`, `static`,
 * `i18n_patterns`, nested pattern lists and so on — into a [DjangoUrlConf].
 */
class UrlConfResolver(
    private val site: DjangoSite,
    paths: List<String>,
    reader: (String) -> String?,
) {
    /**
     * Turns dotted module names into project file paths; `buildUrlConf` uses it to locate
     * ROOT_URLCONF.
     */
    private val fileIndex = ModulePathResolver(paths)
    /**
     * A hash set of the same paths, so `findUrlsModule` can test whether a file exists.
     */
    private val fileSet = paths.toHashSet()
    /**
     * Loads syntax trees, resolves module names relative to a file, and finds definitions; it
     * reads file text through `reader`.
     */
    private val definitions = PythonDefinitions(fileIndex, reader)

    private companion object UrlHelpers {
        /** Names of the calls that build a URL entry. */
        val routeFunctions = setOf("path", "re_path", "url")

        // Always yields exactly one leading slash: "users/" gives "/users/", "/x" stays "/x", and
        // "" gives "/".
        fun normalizeRoute(route: String): String = "/" + route.removePrefix("/")

        /** The blocks of a compound statement, the blocks of its clauses included. */
        fun flattenPatternBlocks(node: SyntaxNode): List<SyntaxNode> {
            // For an `if` with `elif` and `else`, this collects the `if` body's block and then
            // each clause's block, in source order.
            val blocks = mutableListOf<SyntaxNode>()

            for (child in node.children()) {
                // Clause nodes wrap their own block, so they are searched recursively. Any other
                // child, such as the condition, adds nothing.
                val blocksFound = when (child.type()) {
                    "block" -> listOf(child)
                    else -> if (child.type().endsWith("_clause")) flattenPatternBlocks(child) else emptyList()
                }
                blocks.addAll(blocksFound)
            }
            return blocks
        }
    }

    /**
     * Finds the root module, walks it once, and returns the tree with deduplicated notes. If there
     * is no root module, it returns no file and no URLs, with a single note.
     */
    fun buildUrlConf(): DjangoUrlConf {
        val problems = mutableListOf<String>()
        // A configured ROOT_URLCONF always wins. The filename guess is used only when the layout
        // names none.
        val rootUrlconf = site.layout?.rootUrlconf
        val urlsFile = if (rootUrlconf != null) {
            fileIndex.resolveModule(rootUrlconf)
        } else {
            findUrlsModule()
        }

        if (urlsFile == null) {
            // The note tells apart a ROOT_URLCONF that names no project file from settings that
            // give no ROOT_URLCONF at all.
            problems += if (rootUrlconf != null) {
                "The root URLconf $rootUrlconf is not a file of this project."
            } else {
                "The settings name no ROOT_URLCONF, so the URL tree is not known."
            }
            return DjangoUrlConf(
                null,
                emptyList(),
                problems
            )
        }
        // The root is read with an empty prefix, no namespace, nothing seen yet and no guard.
        // Nested includes build on these starting values.
        val urls = UrlConfWalker(problems).readInclude(
                        modulePath = urlsFile,
                        prefix = "",
                        namespace = null,
                        seen = emptySet(),
                        inherited = false,
                    )
        // The same note can be added more than once, for example by a module included from two
        // places, so `distinct` keeps only the first copy of each.
        return DjangoUrlConf(
            file = site.path(urlsFile),
            urls = urls,
            notes = problems.distinct(),
        )
    }

    /** Without a ROOT_URLCONF: `urls.py` beside the settings module, or beside a `settings` package. */
    private fun findUrlsModule(): String? {
        // Examples: "mysite/settings.py" gives "mysite", and "mysite/settings/base.py" first gives
        // "mysite/settings" and then "mysite". Either way the candidate is "mysite/urls.py".
        val settingsFile = site.project.settingsFile ?: return null
        // The "" default means a settings file at the project root gives an empty directory, so
        // the candidate becomes a bare "urls.py".
        var packageDir = settingsFile.substringBeforeLast('/', "")
        if (packageDir.endsWith("/settings") || packageDir == "settings") {
            packageDir = packageDir.substringBeforeLast('/', "")
        }
        // A guessed path is returned only if it is one of the project's files. Otherwise the
        // result is null and `buildUrlConf` reports that ROOT_URLCONF is missing.
        val candidate = if (packageDir.isEmpty()) "urls.py" else "$packageDir/urls.py"
        return candidate.takeIf { it in fileSet }
    }

    /**
     * Created once per `buildUrlConf` call. It shares `problems` with the caller, and its `files`
     * counter limits module reads across the whole walk, not per branch.
     */
    private inner class UrlConfWalker(
        private val problems: MutableList<String>,
    ) {
        /** Upper bound on how many URLconf modules are read. */
        private val maxModules = 64
        /**
         * Counts every module read in this walk; `readInclude` increments it.
         */
        private var files = 0

        /**
         * `prefix` is the route text accumulated from the outer includes. `seen` holds the modules
         * on the current include chain. `inherited` marks every entry under a guarded include as
         * conditional.
         */
        fun readInclude(
            modulePath: String,
            prefix: String,
            namespace: String?,
            seen: Set<String>,
            inherited: Boolean,
        ): List<DjangoUrl> {
            // The `||` short-circuits, so a module already on the chain is rejected without using
            // up the budget. The 65th module read in one walk is refused with the same note.
            if (modulePath in seen || ++files > maxModules) {
                problems += "${site.path(modulePath)} is included again inside itself, " +
                    "or too many URLconfs are included; it is read once."
                return emptyList()
            }
            // A module whose tree cannot be loaded contributes no entries and adds no note here.
            val tree = definitions.loadTree(modulePath) ?: return emptyList()
            // Holds lists assigned to names other than `urlpatterns`. These can be used later by
            // `+`, by `include(name)` or by an alias.
            val nameToAssignedPatterns = mutableMapOf<String, List<Pair<SyntaxNode, Boolean>>>()
            // Serves as a mutable out-slot shared by the recursive `collectPatterns` calls. It
            // stays null until some statement sets or extends `urlpatterns`.
            val collected = Ref.ObjectRef<List<Pair<SyntaxNode, Boolean>>?>()
            // The walk starts unguarded at the module's top-level statements. `if`, `try` and
            // `with` bodies flip the flag to true inside the recursion.
            collectPatterns(
                tree = tree,
                ref = collected,
                map = nameToAssignedPatterns,
                modulePath = modulePath,
                nodes = tree.root().children(),
                inherited = false,
            )

            /* Each entry stays with whether a guard surrounds it. */
            val patterns = collected.element ?: run {
                // Only a null slot gets this note. An empty list that was found returns no URLs
                // silently.
                problems += "${site.path(modulePath)} sets no urlpatterns list the app can read."
                return emptyList()
            }

            // Adding `modulePath` to `seen` here lets an include chain such as a→b→a be caught in
            // `readInclude`. An entry is conditional if its include was guarded or the entry
            // itself was.
            return patterns.mapNotNull { (expression, guarded) ->
                buildUrl(
                    modulePath = modulePath,
                    tree = tree,
                    node = expression,
                    prefix = prefix,
                    namespace = namespace,
                    seen = seen + modulePath,
                    inherited = inherited || guarded,
                    map = nameToAssignedPatterns,
                )
            }
        }

        /**
         * Returns null for anything that is not a `path`, `re_path` or `url` call, so `mapNotNull`
         * in the callers drops such entries. `routeSeen` tracks named lists already being expanded
         * on this branch.
         */
        private fun buildUrl(
            modulePath: String,
            tree: SyntaxTree,
            node: SyntaxNode,
            prefix: String,
            namespace: String?,
            seen: Set<String>,
            inherited: Boolean,
            map: Map<String, List<Pair<SyntaxNode, Boolean>>>,
            routeSeen: Set<String> = emptySet(),
        ): DjangoUrl? {
            if (node.type() != "call") return null
            val name = PythonSyntaxHelper.getFunctionName(tree, node) ?: return null
            if (name !in UrlHelpers.routeFunctions) return null

            // The argument node's unnamed children are punctuation, and `keyword_argument` nodes
            // are separated from positional ones. The first positional argument is the route, the
            // second is the view.
            val args = node.childByField("arguments")?.children().orEmpty()
            val argNodes = args.filter { !it.isUnnamed }
            val bareArgs = argNodes.filter { it.type() != "keyword_argument" }

            // `re_path` and `url` take regular expressions, so only `path` is treated as a plain
            // route.
            val isPattern = name != "path"
            // A route can be passed positionally or as `route=`. The positional form is tried
            // first.
            val routeNode = bareArgs.getOrNull(0) ?: keywordArg(argNodes, tree, "route")
            val routeText = SyntaxNodeReader.stringValue(tree, routeNode)
            // When the route's value cannot be read as a string, or there is no route, the entry
            // keeps its source text and sits at the prefix path, with no view.
            if (routeText == null) {
                val unreadable = routeNode?.let { tree.textOf(it) } ?: ""
                return DjangoUrl(
                    route = unreadable,
                    path = UrlHelpers.normalizeRoute(prefix),
                    regex = isPattern,
                    name = null,
                    namespace = namespace,
                    file = site.path(modulePath),
                    line = node.line(),
                    view = null,
                    conditional = inherited,
                    note = "Its route is made by code, so its URL is not known.",
                )
            }
            // Only a leading caret of this segment is removed before it is appended to the prefix.
            // Example: prefix "api/" plus regex "^users/$" gives "api/users/$", normalized to
            // "/api/users/$".
            val full = prefix + (if (isPattern) routeText.removePrefix("^") else routeText)
            val urlName = SyntaxNodeReader.stringValue(tree, keywordArg(argNodes, tree, "name"))
            // The view is the second positional argument or the `view=` keyword.
            val target = bareArgs.getOrNull(1) ?: keywordArg(argNodes, tree, "view")
            if (target == null) {
                return DjangoUrl(
                    route = routeText,
                    path = UrlHelpers.normalizeRoute(full),
                    regex = isPattern,
                    name = urlName,
                    namespace = namespace,
                    file = site.path(modulePath),
                    line = node.line(),
                    view = null,
                    conditional = inherited,
                    note = "It names no view.",
                )
            }
            // Checks for `include(...)` before looking at the view's other shapes, because an
            // include produces child entries rather than a view.
            val targetCall = target.takeIf { it.type() == "call" }
            if (targetCall != null && PythonSyntaxHelper.getFunctionName(tree, targetCall) == "include") {
                return buildIncludedUrl(
                    modulePath,
                    tree,
                    node,
                    targetCall,
                    routeText,
                    full,
                    isPattern,
                    namespace,
                    seen,
                    inherited,
                    map,
                    routeSeen,
                )
            }
            // Spaces are removed so that `admin.site .urls` still matches. The admin entry falls
            // back to the namespace "admin" when none is inherited.
            if (
                target.type() == "attribute" &&
                tree.textOf(target).replace(" ", "") == "admin.site.urls"
            ) {
                return DjangoUrl(
                    route = routeText,
                    path = UrlHelpers.normalizeRoute(full),
                    regex = isPattern,
                    name = urlName,
                    namespace = namespace ?: "admin",
                    file = site.path(modulePath),
                    line = node.line(),
                    view = DjangoView(
                        "admin.site.urls",
                        null
                    ),
                    conditional = inherited,
                    note = "Django's admin site: its pages are Django's own.",
                )
            }
            // A list passed directly as the view, as in `path("api/", [ ... ])`, is expanded in
            // place. Its entries take this entry's full route as their prefix and keep the same
            // namespace and guard.
            if (target.type() == "list") {
                val includes = target.children()
                    .mapNotNull { child ->
                        buildUrl(
                            modulePath,
                            tree,
                            child,
                            full,
                            namespace,
                            seen,
                            inherited,
                            map,
                            routeSeen
                        )
                    }
                return DjangoUrl(
                    route = routeText,
                    path = UrlHelpers.normalizeRoute(full),
                    regex = isPattern,
                    name = urlName,
                    namespace = namespace,
                    file = site.path(modulePath),
                    line = node.line(),
                    view = null,
                    children = includes,
                    conditional = inherited,
                )
            }
            // Any other target is treated as a view and resolved by `viewOf`.
            return DjangoUrl(
                route = routeText,
                path = UrlHelpers.normalizeRoute(full),
                regex = isPattern,
                name = urlName,
                namespace = namespace,
                file = site.path(modulePath),
                line = node.line(),
                view = viewOf(modulePath, tree, target),
                conditional = inherited,
            )
        }

        /**
         * Works out what `include(...)` points at and returns a node entry whose children are the
         * included URLs. That entry has no name and no view.
         */
        private fun buildIncludedUrl(
            modulePath: String,
            tree: SyntaxTree,
            node: SyntaxNode,
            includeCall: SyntaxNode,
            routeText: String,
            full: String,
            isPattern: Boolean,
            namespace: String?,
            seen: Set<String>,
            inherited: Boolean,
            map: Map<String, List<Pair<SyntaxNode, Boolean>>>,
            routeSeen: Set<String>,
        ): DjangoUrl {
            val args = includeCall.childByField("arguments")?.children().orEmpty()
            val argNodes = args.filter { !it.isUnnamed }
            // Reads the `namespace=` keyword of the include call itself.
            val keywordNamespace = argNodes.firstOrNull {
                it.type() == "keyword_argument" &&
                    it.childByField("name")?.let { name -> tree.textOf(
                        name
                    ) } == "namespace"
            }
            val includeNamespace = keywordNamespace?.childByField("value")
                ?.let { SyntaxNodeReader.stringValue(tree, it) }
            val targetArg = argNodes.firstOrNull { it.type() != "keyword_argument" }
            // Handles the tuple form `include(("pkg.urls", "ns"))`, where the second element gives
            // a namespace and the first is the target.
            val tuple = targetArg
                ?.takeIf { it.type() == "tuple" }
                ?.children()
                ?.filter { !it.isUnnamed }
            val tupleNamespace = tuple?.let { SyntaxNodeReader.stringValue(tree, it.getOrNull(1)) }
            val targetNode = if (tuple != null) tuple.firstOrNull() else targetArg
            val targetText = SyntaxNodeReader.stringValue(tree, targetNode)
            // Example: outer "shop", no `namespace=`, tuple namespace "cart" gives "shop:cart". A
            // `namespace=` keyword takes the tuple's place when both are given.
            val childNamespace = joinNamespace(namespace, includeNamespace, tupleNamespace)

            /* Where the patterns being included live: a file of this project, or a list. */
            val included: IncludedSource? = when {
                // The order of these cases matters. A string literal is tried only as a module
                // name; if that module cannot be resolved, the result is null and no later case is
                // tried. A bare name bound in this file comes before the import lookup.
                targetText != null ->
                    definitions.resolveModuleName(modulePath, targetText)
                        ?.let { IncludedSource.File(it) }
                // Names come only from `collectPatterns`' map. That guarantees the `map.getValue`
                // call further down finds the name.
                targetNode != null && targetNode.type() == "identifier" &&
                    tree.textOf(targetNode) in map ->
                    IncludedSource.Names(tree.textOf(targetNode))
                targetNode != null && targetNode.type() == "list" ->
                    IncludedSource.Patterns(targetNode.children())
                // An identifier cannot contain a dot, so in practice this matches attributes such
                // as `router.urls`.
                targetNode != null &&
                    (targetNode.type() == "identifier" || targetNode.type() == "attribute") &&
                    tree.textOf(targetNode).endsWith(".urls") ->
                    IncludedSource.Unknown(
                        tree.textOf(targetNode),
                        "Its patterns are made when the program runs (a router's `urls`), so they are not listed here."
                    )
                // Any other bare name is traced through this module's `from ... import` statements
                // to a project file.
                targetNode != null && targetNode.type() == "identifier" ->
                    findImportedModule(modulePath, tree, tree.textOf(targetNode))
                        ?.let { IncludedSource.File(it) }
                else -> null
            }

            val includes: List<DjangoUrl>
            val appName: String?
            val includedModule: String?
            when (included) {
                is IncludedSource.Names -> {
                    val name = included.name
                    /* A name that includes itself, even indirectly, would never end;
                       it is read once instead of looping. */
                    if (name in routeSeen) {
                        return makeUrl(
                            routeText,
                            full,
                            isPattern,
                            this@UrlConfResolver,
                            modulePath,
                            node,
                            inherited,
                            null,
                            emptyList(),
                            childNamespace
                        )
                    }
                    // Each entry of the named list keeps its own guard flag, combined with the
                    // include's flag. The name is added to `routeSeen` for deeper levels.
                    includes = map.getValue(name)
                        .mapNotNull { (child, guarded) ->
                            buildUrl(
                                modulePath,
                                tree,
                                child,
                                full,
                                childNamespace,
                                seen,
                                inherited || guarded,
                                map,
                                routeSeen + name
                            )
                        }
                    return makeUrl(
                        routeText,
                        full,
                        isPattern,
                        this@UrlConfResolver,
                        modulePath,
                        node,
                        inherited,
                        null,
                        includes,
                        childNamespace
                    )
                }
                is IncludedSource.Patterns -> {
                    // Entries of an inline list passed to `include` carry no guard flag of their
                    // own.
                    includes = included.nodes
                        .mapNotNull { child ->
                            buildUrl(
                                modulePath,
                                tree,
                                child,
                                full,
                                childNamespace,
                                seen,
                                inherited,
                                map,
                                routeSeen
                            )
                        }
                    return makeUrl(
                        routeText,
                        full,
                        isPattern,
                        this@UrlConfResolver,
                        modulePath,
                        node,
                        inherited,
                        null,
                        includes,
                        childNamespace
                    )
                }
                is IncludedSource.Unknown -> {
                    // Unknown targets such as router URLs are kept as an include entry whose
                    // `include` is the source text and whose note says why it has no children.
                    return makeUrl(
                        routeText,
                        full,
                        isPattern,
                        this@UrlConfResolver,
                        modulePath,
                        node,
                        inherited,
                        included.what,
                        emptyList(),
                        childNamespace,
                        whyUnknown = included.why,
                    )
                }
                is IncludedSource.File -> {
                    // The included module's `app_name` names its namespace. The tuple's second
                    // element is used only if the module has no readable `app_name`.
                    val childModule = included.path
                    val childTree = definitions.loadTree(childModule)
                    val childAppName: String? =
                        childTree?.let { findAppName(it) } ?: tupleNamespace
                    /* The included module's own `app_name` names it, else the tuple's namespace. */
                    appName = childAppName
                    includedModule = targetText ?: included.path
                    // `namespace=` beats `app_name` here, because `joinNamespace` uses the
                    // fallback only when the middle value is missing. Example: outer null, no
                    // keyword, app_name "polls" gives "polls".
                    val appNamespace = joinNamespace(namespace, includeNamespace, appName)
                    // `seen` already holds the current module, and `readInclude` adds the child
                    // module in turn, so the include chain keeps growing as the walk goes deeper.
                    return makeUrl(
                        routeText,
                        full,
                        isPattern,
                        this@UrlConfResolver,
                        modulePath,
                        node,
                        inherited,
                        includedModule,
                        includes = readInclude(
                            included.path,
                            full,
                            appNamespace,
                            seen,
                            inherited
                        ),
                        namespace = appNamespace,
                    )
                }
                null -> {
                    // This branch is reached when nothing could be resolved. The entry records the
                    // literal string if one was given, otherwise the target's source text.
                    val unresolved = targetText ?: targetNode?.let { tree.textOf(it) }
                    return makeUrl(
                        routeText,
                        full,
                        isPattern,
                        this@UrlConfResolver,
                        modulePath,
                        node,
                        inherited,
                        unresolved,
                        emptyList(),
                        childNamespace,
                        whyUnknown = "The included URLconf is not a file of this project.",
                    )
                }
            }
        }

        /**
         * Reads a view argument. A class-based view's `.as_view(...)` is read as its class,
         * with the `template_name` it is given.
         */
        private fun viewOf(
            modulePath: String,
            tree: SyntaxTree,
            node: SyntaxNode,
        ): DjangoView {
            // Example: `views.Home.as_view(template_name="home.html")` gives the name
            // "views.Home.as_view()", the definition found for "views.Home" and the template
            // "home.html".
            val call = node.takeIf { it.type() == "call" }
            val function = call?.childByField("function")
            if (call != null && function != null && function.type() == "attribute") {
                val attribute = function.childByField("attribute")?.let { tree.textOf(it) }
                if (attribute == "as_view") {
                    // An empty object text still reaches `findDefinition`, which is then asked
                    // about "".
                    val object_ = function.childByField("object")?.let { tree.textOf(it) } ?: ""
                    val args = call.childByField("arguments")?.children().orEmpty()
                    val templateKeyword = args.firstOrNull {
                        it.type() == "keyword_argument" &&
                            it.childByField("name")?.let { name -> tree.textOf(
                                name
                            ) } == "template_name"
                    }
                    val template = templateKeyword?.childByField("value")
                        ?.let { SyntaxNodeReader.stringValue(tree, it) }
                    return DjangoView(
                        "$object_.as_view()",
                        definitions.findDefinition(modulePath, object_)?.let { relocate(it) },
                        template,
                    )
                }
            }
            // Only names and dotted names are looked up. Lambdas, other calls and similar targets
            // keep their raw text with no definition.
            val raw = tree.textOf(node)
            val definition = if (node.type() != "identifier" && node.type() != "attribute") {
                null
            } else {
                definitions.findDefinition(modulePath, raw)?.let { relocate(it) }
            }
            return DjangoView(raw, definition)
        }

        /** Reports patterns made by code; they add nothing to the list. */
        private fun readCodePatterns(
            modulePath: String,
            tree: SyntaxTree,
            node: SyntaxNode,
        ): List<Pair<SyntaxNode, Boolean>> {
            // The note gives the line and the source text. The empty result lets callers
            // concatenate it without special cases.
            problems += "${site.path(modulePath)} line ${node.line()} adds patterns made by code " +
                "(${tree.textOf(node)}), so they are not listed here."
            return emptyList()
        }

        /**
         * Entries of a list-shaped value: a list, a tuple, `static(...)`,
         * `i18n_patterns(...)`, `format_suffix_patterns(...)`, a parenthesized value,
         * or list concatenations / named aliases of those.
         */
        private fun readPatternList(
            modulePath: String,
            tree: SyntaxTree,
            node: SyntaxNode,
            map: Map<String, List<Pair<SyntaxNode, Boolean>>>,
            list: List<Pair<SyntaxNode, Boolean>>?,
        ): List<Pair<SyntaxNode, Boolean>>? {
            // A null result means the shape was not understood. Each caller decides whether to
            // report that through `readCodePatterns` or skip it.
            when (node.type()) {
                "identifier" -> {
                    val referenced = tree.textOf(node)
                    // `urlpatterns` refers to the list built so far, which makes `urlpatterns =
                    // [...] + urlpatterns` work. Other names are read from the map of earlier
                    // assignments, and an unknown name gives null.
                    return if (referenced == "urlpatterns") list else map[referenced]
                }
                "call" -> {
                    val calledName = PythonSyntaxHelper.getFunctionName(tree, node) ?: return null
                    // `static(...)` adds no URL entries. `format_suffix_patterns` is read through
                    // its first argument. Any other call is not understood.
                    when (calledName) {
                        "static" -> return emptyList()
                        "format_suffix_patterns" -> {
                            val arguments = node.childByField("arguments") ?: return null
                            val first = arguments.children().firstOrNull { !it.isUnnamed } ?: return null
                            return readPatternList(modulePath, tree, first, map, list)
                        }
                        "i18n_patterns" -> {
                            /* Keyword arguments such as `prefix_default_language` are not
                               patterns; the language prefix is left out of the routes. */
                            val arguments = node.childByField("arguments")?.children().orEmpty()
                            // Each positional argument of `i18n_patterns` becomes an unguarded
                            // entry.
                            return arguments
                                .filter { !it.isUnnamed && it.type() != "keyword_argument" }
                                .map { it to false }
                        }
                        else -> return null
                    }
                }
                "binary_operator" -> {
                    val left = node.childByField("left") ?: return null
                    val right = node.childByField("right") ?: return null
                    // Only `+` between two lists is read. Example: `base + extra`, where `extra`
                    // is unknown, keeps `base`'s entries and adds a note about `extra`.
                    val opText = SyntaxNodeReader.textBetween(tree, left, right)
                    if (opText != "+") return null
                    val leftList = readPatternList(modulePath, tree, left, map, list)
                    val rightList = readPatternList(modulePath, tree, right, map, list)
                    // If neither side can be read, the whole expression is returned as not
                    // understood, so one note covers it at the caller instead of two.
                    if (leftList == null && rightList == null) return null
                    if (leftList == null) {
                        return readCodePatterns(modulePath, tree, left) + (rightList ?: emptyList())
                    }
                    if (rightList == null) {
                        return leftList + readCodePatterns(modulePath, tree, right)
                    }
                    return leftList + rightList
                }
                "parenthesized_expression" -> {
                    val inner = node.children().firstOrNull { !it.isUnnamed } ?: return null
                    return readPatternList(modulePath, tree, inner, map, list)
                }
                "list", "tuple" -> {
                }
                else -> return null
            }
            // Reached only for lists and tuples. Their named children are the elements, each
            // marked unguarded.
            return node.children()
                .filter { !it.isUnnamed }
                .map { it to false }
        }

        /** The project file that a `from <module> import ...` in [modulePath] binds to [name]. */
        private fun findImportedModule(
            modulePath: String,
            tree: SyntaxTree,
            name: String,
        ): String? {
            // Only `from ... import` statements at the module's top level are searched. Plain
            // `import x` statements and imports inside functions are not.
            for (stmt in tree
                .root()
                .children()
                .filter { it.type() == "import_from_statement" }) {
                val moduleName = stmt.childByField("module_name") ?: continue
                // Whitespace is removed from the module text so the dotted name can be joined
                // cleanly.
                val moduleText = tree
                    .textOf(moduleName)
                    .filterNot { it.isWhitespace() }
                for (importedItem in stmt.childrenByField("name")) {
                    val importedNode = if (importedItem.type() == "aliased_import") {
                        // An aliased import with no readable name part is skipped.
                        importedItem.childByField("name") ?: continue
                    } else {
                        importedItem
                    }
                    val importedName = tree.textOf(importedNode)
                    // For `from shop import urls as shop_urls`, the bound name is "shop_urls"
                    // while "urls" is what gets imported. An alias that cannot be read leaves the
                    // bound name null, so it never matches.
                    val boundName = if (importedItem.type() == "aliased_import") {
                        importedItem.childByField("alias")
                            ?.let { tree.textOf(it) }
                    } else {
                        importedName
                    }
                    if (boundName == name) {
                        // Relative imports end in dots. `from . import views_urls` becomes
                        // ".views_urls", while `from shop import urls` becomes "shop.urls".
                        // `resolveModuleName` resolves either relative to `modulePath`.
                        val candidate = if (moduleText.endsWith(".")) {
                            "$moduleText$importedName"
                        } else {
                            "$moduleText${'.'}$importedName"
                        }
                        return definitions.resolveModuleName(modulePath, candidate)
                    }
                }
            }
            return null
        }

        /** The namespace a URLconf gives itself with an `app_name = "..."` assignment. */
        private fun findAppName(tree: SyntaxTree): String? {
            // The first assignment to `app_name` among the top-level statements, as unwrapped by
            // `PythonSyntaxHelper`, is the one used. A value that is not a readable string gives
            // null.
            val assignment = tree
                .root()
                .children()
                .asSequence()
                .flatMap { statementsOf(it) }
                .filter { isAssignment(it) }
                .firstOrNull { it.childByField("left")?.let { left -> tree.textOf(
                    left
                ) } == "app_name" }
            val value = assignment?.childByField("right") ?: return null
            return SyntaxNodeReader.stringValue(tree, value)
        }

        private fun statementsOf(node: SyntaxNode): Sequence<SyntaxNode> =
            PythonSyntaxHelper.unwrapStatement(node).asSequence()

        private fun isAssignment(node: SyntaxNode): Boolean = node.type() == "assignment"

        /** A definition read from an included file, located from this project's root. */
        private fun relocate(definition: PythonDefinition): PythonDefinition =
            definition.copy(file = site.path(definition.file))

        private fun joinNamespace(
            outer: String?,
            inner: String?,
            fallback: String?,
        ): String? {
            // Empty strings count as missing. `inner` beats `fallback`, and `outer` is prefixed
            // with ":". Example: ("shop", "", "cart") gives "shop:cart", and (null, null, null)
            // gives null.
            val parts = listOfNotNull(outer?.takeIf { it.isNotEmpty() }, inner?.takeIf { it.isNotEmpty() } ?: fallback?.takeIf { it.isNotEmpty() })
            return parts.joinToString(":").takeIf { it.isNotEmpty() }
        }

        /**
         * Builds the entry that `include` produces. `name` and `view` are always null here, and
         * `resolver` is used only to reach `site`.
         */
        private fun makeUrl(
            route: String,
            fullRoute: String,
            isPattern: Boolean,
            resolver: UrlConfResolver,
            modulePath: String,
            node: SyntaxNode,
            inherited: Boolean,
            includedModule: String?,
            includes: List<DjangoUrl>,
            namespace: String?,
            whyUnknown: String? = null,
        ): DjangoUrl = DjangoUrl(
            route = route,
            path = UrlHelpers.normalizeRoute(fullRoute),
            regex = isPattern,
            name = null,
            namespace = namespace,
            file = resolver.site.path(modulePath),
            line = node.line(),
            view = null,
            include = includedModule,
            children = includes,
            conditional = inherited,
            note = whyUnknown,
        )

        /**
         * Finds `urlpatterns = [...]` assignments and list-building through `urlpatterns.extend(...)`,
         * `append(...)`, `insert(...)` and `+=`, and lists assigned to other names; entries found
         * inside `if`, `try` and `with` blocks are marked as guarded.
         */
        private fun collectPatterns(
            tree: SyntaxTree,
            ref: Ref.ObjectRef<List<Pair<SyntaxNode, Boolean>>?>,
            map: MutableMap<String, List<Pair<SyntaxNode, Boolean>>>,
            modulePath: String,
            nodes: List<SyntaxNode>,
            inherited: Boolean,
        ) {
            // Statements are handled in source order, so a later `urlpatterns = ...` replaces what
            // came before. Additions append to whatever the slot holds at that point. Other
            // statement kinds, such as `for` loops and `def`s, are skipped.
            for (node in nodes) {
                when (node.type()) {
                    "if_statement",
                    "try_statement",
                    "with_statement",
                        -> {
                        // Each body and clause of a compound statement is walked with the guard
                        // set. Nested compounds stay guarded because the flag is never reset
                        // inside.
                        for (block in UrlHelpers.flattenPatternBlocks(node)) {
                            val blockChildren = block.children()
                            collectPatterns(
                                tree,
                                ref,
                                map,
                                modulePath,
                                blockChildren,
                                inherited = true
                            )
                        }
                    }
                    "expression_statement",
                    "assignment",
                    "augmented_assignment",
                    "call",
                        -> {
                        // Each statement is unwrapped, so an expression statement reaches its
                        // inner assignment or call.
                        for (statement in PythonSyntaxHelper.unwrapStatement(node)) {
                            when (statement.type()) {
                                "augmented_assignment" -> { /* accumulate without reassigning */
                                    val left = statement.childByField("left")
                                    if (left == null || tree.textOf(left) != "urlpatterns") {
                                        continue
                                    }
                                    val right = statement.childByField("right") ?: continue
                                    // For `urlpatterns += X`, an unreadable `X` is reported and
                                    // appends nothing. A null slot starts as an empty list before
                                    // the new entries are added.
                                    val patterns = readPatternList(modulePath, tree, right, map, ref.element)
                                        ?: readCodePatterns(modulePath, tree, right)
                                    ref.element = (ref.element ?: emptyList()) + patterns.map { (pattern, control) -> pattern to (control || inherited) }
                                }
                                "assignment" -> {
                                    val left = statement.childByField("left")
                                    if (left == null || left.type() != "identifier") continue
                                    val name = tree.textOf(left)
                                    val right = statement.childByField("right") ?: continue
                                    // An assignment whose value is not a readable list is skipped
                                    // without a note, whatever the name.
                                    val patterns = readPatternList(modulePath, tree, right, map, ref.element) ?: continue
                                    // Entries urlpatterns already held (`[...] + urlpatterns`) keep their own guard.
                                    val guarded = patterns.map { (pattern, gated) -> pattern to (gated || inherited && (pattern to gated) !in ref.element.orEmpty()) }
                                    if (name == "urlpatterns") {
                                        ref.element = guarded
                                    } else {
                                        map[name] = guarded
                                    }
                                }
                                "call" -> {
                                    val function = statement.childByField("function")
                                    if (function == null || function.type() != "attribute") continue
                                    val object_ = function.childByField("object")
                                    if (object_ == null || tree.textOf(object_) != "urlpatterns") continue
                                    val arguments = statement
                                        .childByField("arguments")
                                        ?.children()
                                        ?.filter { !it.isUnnamed }
                                        .orEmpty()
                                    val method = function.childByField("attribute")?.let { tree.textOf(it) }
                                    // `append(x)` and `insert(0, x)` both take the last argument
                                    // as the entry. `extend` accepts exactly one argument, and any
                                    // other count adds nothing.
                                    val values = when (method) {
                                        "append",
                                        "insert",
                                            -> arguments.lastOrNull()?.let { listOf(it to false) }
                                        "extend" -> arguments.singleOrNull().let {
                                            if (it != null) {
                                                readPatternList(modulePath, tree, it, map, ref.element)
                                                    ?: readCodePatterns(modulePath, tree, it)   // made by code: reported
                                            } else {
                                                null
                                            }
                                        }

                                        else -> null
                                    }
                                    // Even when nothing is read, a null slot becomes an empty
                                    // list, so a module that only calls a method on `urlpatterns`
                                    // counts as having the list.
                                    ref.element = (ref.element ?: emptyList()) + values.orEmpty()
                                        .map { (pattern, control) -> pattern to (control || inherited) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The value of the keyword argument [name] among [argNodes]. */
private fun keywordArg(
    argNodes: List<SyntaxNode>,
    tree: SyntaxTree,
    name: String,
): SyntaxNode? = argNodes
    .firstOrNull {
        // Matches on the argument's name text and returns its value node. It returns null if the
        // keyword is not present.
        it.type() == "keyword_argument" &&
            it.childByField("name")?.let { tree.textOf(it) } == name
    }?.childByField("value")

/**
 * What an included URLconf is: a file of this project, a name bound to patterns inside
 * the same file, a list of patterns given directly, or something that is not a module
 * (a router's `urls`, for one).
 */
private sealed interface IncludedSource {
    // A resolved project file path; `readInclude` will read it.
    data class File(val path: String) : IncludedSource

    // A name in the same module whose list is already in `collectPatterns`' map.
    data class Names(val name: String) : IncludedSource

    // The element nodes of a list literal passed directly to `include`.
    data class Patterns(val nodes: List<SyntaxNode>) : IncludedSource

    // `what` is the target's source text, and `why` is the note attached to the include entry.
    data class Unknown(val what: String, val why: String) : IncludedSource
}
