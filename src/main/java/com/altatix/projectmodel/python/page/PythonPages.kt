package com.altatix.projectmodel.python.page

import app.detect.DjangoTemplateIndex
import app.detect.PythonSyntaxHelper
import app.detect.SyntaxNode
import app.detect.SyntaxNodeReader
import app.detect.SyntaxTree
import com.altatix.projectmodel.python.django.DjangoUrl
import com.altatix.projectmodel.python.django.PythonDefinitions
import com.altatix.projectmodel.python.template.TemplateTarget

/**
 * Given a file and a line, says which page it produces — a URL pattern, a
 * view, or a template — and traces it outward: from the template to every
 * view that renders it, from the view to every URL that reaches it, the
 * templates it renders and the models it queries.
 *
 * Everything here is read from the [DjangoTemplateIndex]; views that are not
 * defined in this project are reported as notes.
 */
class PythonPages(private val index: DjangoTemplateIndex) {

    /**
     * Identify what the location produces and trace it into the project.
     * Returns null when the file is neither Python nor a template, or when
     * the line is on no URL pattern and no view definition.
     */
    fun pageFor(path: String, line: Int): PythonPage? {
        // Any file not ending in `.py` is judged only as a template, so Python files never reach
        // pageForTemplate.
        if (!path.endsWith(".py")) {
            // A template: one the index knows under a known extension, or any
            // file with a template extension.
            val isTemplate = index.index.isInTemplateRoot(path) && DjangoTemplateIndex.hasKnownExtension(path) ||
                DjangoTemplateIndex.hasTemplateExtension(path)
            return if (isTemplate) pageForTemplate(path) else null
        }
        // A URL pattern at the line wins over a view definition at the same line.
        findUrlAt(path, line)?.let { return pageForUrl(it) }
        findViewAt(path, line)?.let { return pageForView(it) }
        return null
    }

    // --- one page per kind ---

    private fun pageForTemplate(template: String): PythonPage {
        val templateNames = index.index.listRelativeTemplates(template).toSet()
        val references = index.findIncludingRefs(template).filter {
            it.file.endsWith(".py")
        }
        // References outside any function or class have no container and yield no view. Several
        // references in one view collapse to one entry.
        val renderers = references.mapNotNull { ref ->
            ref.container?.let { View(ref.file, it, ref.containerLine ?: ref.line) }
        }.distinct()

        val notes = mutableListOf<String>()
        // This checks references, not renderers. A module-level reference with no container still
        // suppresses the note.
        if (references.isEmpty()) {
            notes += "No view of the project names this template; it may be rendered by " +
                "a name built when the program runs, or only included by other templates."
        }

        // This adds patterns whose view names the template directly, compared without a leading
        // slash. Duplicates are removed when the page is built.
        val urls = renderers.flatMap { urlPlacesForView(it) } +
            allUrls().filter { url ->
                url.view?.templateName?.trimStart('/') in templateNames
            }.map { placeOfUrl(it) }

        val rendering = traceTemplates(listOf(template), "renders")

        val queries = renderers.flatMap { usedDefinitions(it) }.distinct()

        return PythonPage(
            subject = templateNames.firstOrNull() ?: template,
            routes = urls.distinct(),
            views = renderers.map { placeOfView(it) },
            templates = rendering,
            models = queries,
            notes = notes,
        )
    }

    private fun pageForUrl(url: DjangoUrl): PythonPage {
        val view = url.view
        val viewPlace = view?.definition?.let { View(it.file, it.name, it.line) }
        // Resolves the template name relative to the URL's file and keeps only the first match.
        val direct = listOfNotNull(view?.templateName?.let { name ->
            index.index.findTemplates(name, url.file).firstOrNull()
        })
        val viaView = viewPlace?.let { renderingTemplates(it) } ?: emptyList()
        val notes = buildList {
            url.note?.let { add(it) }
            if (view != null && view.definition == null) {
                add("Its view ${view.reference} is not defined in this project " +
                    "(Django's own, or a library's).")
            }
        }
        return PythonPage(
            subject = url.path,
            routes = listOf(placeOfUrl(url)),
            views = listOfNotNull(viewPlace?.let { placeOfView(it) }
                ?: view?.let { PagePlace(it.reference, null, null, "view") }),
            templates = traceTemplates((direct + viaView).distinct(), "renders"),
            models = viewPlace?.let { usedDefinitions(it) } ?: emptyList(),
            notes = notes,
        )
    }

    private fun pageForView(view: View): PythonPage {
        val urls = urlPlacesForView(view)
        val notes = if (urls.isEmpty()) listOf("No URL pattern of the project calls this view.") else emptyList()
        return PythonPage(
            subject = view.name,
            routes = urls,
            views = listOf(placeOfView(view)),
            templates = traceTemplates(renderingTemplates(view), "renders"),
            models = usedDefinitions(view),
            notes = notes,
        )
    }

    // --- reverse lookups: places as seen from the location ---

    private fun allUrls(): List<DjangoUrl> =
        index.urlConfs.flatMap { it.second.walk().toList() }

    private fun findUrlAt(file: String, line: Int): DjangoUrl? {
        // The last leaf pattern at or above the line (include entries are
        // interior nodes of the url tree). None when another pattern of the
        // file lies between that leaf and the asked line.
        val url = allUrls()
            .filter { it.file == file && it.line <= line && it.children.isEmpty() && it.include == null }
            .maxByOrNull { it.line }
            ?: return null
        val shadowed = allUrls().any { it.file == file && url.line + 1 <= it.line && it.line <= line }
        return if (shadowed) null else url
    }

    private fun findViewAt(file: String, line: Int): View? {
        val (base, definitions) = index.findDefinitions(file)
        val tree = definitions.loadTree(relativePath(base, file)) ?: return null
        // Only top-level definitions are searched, so a line inside a method resolves to its
        // enclosing class.
        val definition = definitionNodes(tree)
            .firstOrNull { line in it.startLine..it.endLine } ?: return null
        val name = definition.field("name")?.let { tree.textOf(it) } ?: return null
        // The view keeps the definition's own start line, not its decorator's. URL matching and
        // findDefinitionNode both compare against this line.
        return View(file, name, definition.startLine)
    }

    /** Every URL pattern that reaches [view], plus the routes of its decorators. */
    private fun urlPlacesForView(view: View): List<PagePlace> {
        val urls = allUrls().filter {
            val definition = it.view?.definition
            // Matched by file and line, not by name.
            definition != null && definition.file == view.file && definition.line == view.line
        }
        return urls.map { placeOfUrl(it) } + decoratorPlaces(view)
    }

    private fun placeOfUrl(url: DjangoUrl): PagePlace =
        PagePlace(url.path, url.file, url.line, url.qualifiedName ?: "no name")

    private fun placeOfView(view: View): PagePlace =
        PagePlace(view.name, view.file, view.line, "view")

    /** Route decorators such as `@app.get("/path")` on the view's definition. */
    private fun decoratorPlaces(view: View): List<PagePlace> {
        val (base, definitions) = index.findDefinitions(view.file)
        val tree = definitions.loadTree(relativePath(base, view.file)) ?: return emptyList()
        val definition = findDefinitionNode(tree, view) ?: return emptyList()
        // Only a definition wrapped in a decorated_definition has decorators.
        val wrapper = definition.parent?.takeIf { it.type == "decorated_definition" } ?: return emptyList()
        return wrapper.children.filter { it.type == "decorator" }.mapNotNull { decorator ->
            val call = decorator.children.firstOrNull { it.type == "call" } ?: return@mapNotNull null
            val method = PythonSyntaxHelper.getFunctionName(tree, call)
                ?.takeIf { it in decoratorRouteMethods } ?: return@mapNotNull null
            val arguments = call.field("arguments")?.children ?: return@mapNotNull null
            val path = arguments.firstOrNull { it.type == "string" }
                ?.let { SyntaxNodeReader.stringValue(tree, it) } ?: return@mapNotNull null
            val router = call.field("function")?.field("object")?.let { tree.textOf(it) }
            // `route` gets no method label. `@app.get("/x")` is labelled "GET on app"; a bare
            // `@route("/x")` gets a null label.
            val methodLabel = method.takeIf { it != "route" }?.uppercase()
            PagePlace(
                path,
                view.file,
                decorator.startLine,
                listOfNotNull(methodLabel, router?.let { "on $it" })
                    .joinToString(" ").ifEmpty { null },
            )
        }
    }

    // --- forward traces ---

    private fun renderingTemplates(view: View): List<String> =
        index.pythonTemplateRefs
            .filter {
                // A reference belongs to the view when its containerLine equals the view's
                // definition start line.
                it.target == TemplateTarget.TEMPLATE &&
                    it.file == view.file && it.containerLine == view.line
            }
            .mapNotNull { index.resolveTargets(it).firstOrNull() }
            .distinct()

    /**
     * Follows the template graph from [roots] along the `extends` chain, at
     * most eight steps per root: each template gets one entry, labelled with
     * how the trace first reached it (`label` for the roots; `included by …`,
     * `imported by …`, `extended by …` for what follows).
     */
    private fun traceTemplates(roots: List<String>, label: String): List<PagePlace> {
        // Insertion order keeps roots first and the rest in the order the trace reached them.
        val found = LinkedHashMap<String, PagePlace>()
        fun add(template: String, how: String) {
            if (template !in found) {
                found[template] = PagePlace(
                    index.index.listRelativeTemplates(template).firstOrNull() ?: template, template, 1, how)
            }
        }
        for (root in roots) {
            add(root, label)
            var current: String? = root
            var hops = 0
            // Caps each root's walk at eight iterations. This is what ends an `extends` cycle such
            // as A→B→A, since a parent already found is still followed.
            while (current != null && hops++ < 8) {
                val file = current
                val refs = index.htmlTemplateRefs.filter { it.file == file && it.target == TemplateTarget.TEMPLATE }
                // Includes and imports of every template on the chain are recorded but not walked
                // further; only the `extends` chain advances `current`.
                for (ref in refs.filter { it.kind != "extends" }) {
                    val target = index.resolveTargets(ref).firstOrNull() ?: continue
                    val how = if (ref.kind == "include") "included" else "imported"
                    add(target, "$how by ${found[file]?.label ?: file}")
                }
                val parent = refs.firstOrNull { it.kind == "extends" }
                    ?.let { index.resolveTargets(it).firstOrNull() }
                // The first label a template receives is kept; a parent already found is not
                // relabelled.
                if (parent != null && parent !in found) {
                    add(parent, "extended by ${found[file]?.label ?: file}")
                }
                // A template that extends itself ends the walk.
                current = parent?.takeIf { it != file }
            }
        }
        return found.values.toList()
    }

    /** The classes that the view's code queries. */
    private fun usedDefinitions(view: View): List<PagePlace> {
        val (base, definitions) = index.findDefinitions(view.file)
        val relative = relativePath(base, view.file)
        val tree = definitions.loadTree(relative) ?: return emptyList()
        val definition = findDefinitionNode(tree, view) ?: return emptyList()

        // Keeps the first-seen order and drops repeated model names.
        val receivers = LinkedHashSet<String>()
        for (node in definition.descendants()) {
            when (node.type) {
                "call" -> {
                    val function = PythonSyntaxHelper.getFunctionName(tree, node)
                    if (function != null && function in queryShortcuts) {
                        // get_object_or_404(Model, ...): the first positional argument names the model.
                        val arguments = node.field("arguments")?.children
                        val subject = arguments?.firstOrNull { it.isNamed && it.type != "keyword_argument" }
                        val receiver = when {
                            subject == null -> null
                            // A bare or dotted name is the model itself. Anything else, such as a
                            // queryset expression, is searched for its `.objects` receiver.
                            subject.type == "identifier" || subject.type == "attribute" -> subject
                            else -> PythonSyntaxHelper.findObjectsReceiver(tree, subject)
                        }
                        receiver?.let { tree.textOf(it) }?.let(receivers::add)
                    }
                }
                "attribute" -> {
                    // Model.objects — the model's manager.
                    if (node.field("attribute")?.let { tree.textOf(it) } == "objects") {
                        // Only plain or dotted names before `.objects` count; a call result is
                        // skipped.
                        node.field("object")
                            ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                            ?.let { tree.textOf(it) }?.let(receivers::add)
                    }
                }
                "assignment" -> {
                    // `model = ...` directly in the definition's body block.
                    if (node.field("left")?.let { tree.textOf(it) } == "model" &&
                        node.ancestors().firstOrNull { it.type == "block" } == definition.field("body")
                    ) {
                        node.field("right")
                            ?.takeIf { it.type == "identifier" || it.type == "attribute" }
                            ?.let { tree.textOf(it) }?.let(receivers::add)
                    }
                }
            }
        }

        // Names are resolved from the view's own file; a result that is not a class counts as not
        // defined.
        return receivers.map { name ->
            val resolved = definitions.findDefinition(relative, name)?.takeIf { it.kind == "class" }
            if (resolved == null) {
                // A dotted name is shortened to its last part, so `models.Book` gives `Book`.
                PagePlace(name.substringAfterLast('.'), null, null, "queried; not defined in this project")
            } else {
                // The definition's file is relative to the definitions base, so it is turned back
                // into a project path.
                PagePlace(resolved.name, qualifyPath(base, resolved.file), resolved.line, "queried")
            }
        }
    }

    // --- shared helpers ---

    private fun findDefinitionNode(tree: SyntaxTree, view: View): SyntaxNode? =
        definitionNodes(tree).firstOrNull { node ->
            node.startLine == view.line && node.field("name")?.let { tree.textOf(it) } == view.name
        }

    /** Function and class definitions at the top level of [tree], unwrapped from their decorators. */
    private fun definitionNodes(tree: SyntaxTree): List<SyntaxNode> = tree.root().children.mapNotNull { node ->
        when {
            // A decorated definition without a `definition` field is dropped.
            node.type == "decorated_definition" -> node.field("definition")
            else -> node
        }?.takeIf { it.type == "function_definition" || it.type == "class_definition" }
    }

    /** [path] relative to the definitions [base], for lookup in [PythonDefinitions]. */
    private fun relativePath(base: String, path: String): String =
        if (base.isEmpty()) path else path.removePrefix("$base/")

    /** A [path] relative to [base] as a path of this project. */
    private fun qualifyPath(base: String, path: String): String =
        if (base.isEmpty()) path else "$base/$path"

    /** A view definition: its file, name and line. */
    private data class View(val file: String, val name: String, val line: Int)

    private companion object {
        /**
         * Call names whose first argument names a model.
         */
        private val queryShortcuts = setOf("get_object_or_404", "get_list_or_404")
        private val decoratorRouteMethods =
            setOf("route", "get", "post", "put", "patch", "delete", "websocket")
    }
}
