/*
 * Scans Python source for string literals that name templates or url names, and returns them as
 * TemplateRef records sorted by start offset. A cheap substring check decides whether to parse,
 * and a parse failure yields an empty list. Every call node goes to collectFromCall, which reads
 * template arguments, template keywords and url-resolving calls. Every class definition goes to
 * collectFromClass, which reads template_name assignments or, if there are none, builds an
 * implicit path from a generic view base and a model.
 */
package app.detect

import com.altatix.projectmodel.python.template.TemplateRef
import com.altatix.projectmodel.python.template.TemplateTarget

/**
 * Finds references to named resources (a template, a url name) in Python source,
 * including implicit templates of generic class-based views.
 */
object TemplateRefScanner {
    // Callee name -> index of the positional argument that holds the template
    private val positionalTemplateIndex = mapOf(
        "render" to 1,
        "render_to_response" to 0,
        "render_to_string" to 0,
        "get_template" to 0,
        "select_template" to 0,
        "TemplateResponse" to 1,
        "SimpleTemplateResponse" to 0,
        "render_template" to 0,
        "stream_template" to 0,
    )
    /**
     * "template" is also accepted as a keyword, but only for callees listed in
     * positionalTemplateIndex.
     */
    private val templateNameKeywords = setOf("template_name")
    private val urlResolvingCalls = setOf("reverse", "reverse_lazy", "redirect", "resolve_url")
    private val viewTemplateSuffixes = mapOf(
        "ListView" to "_list",
        "DetailView" to "_detail",
        "CreateView" to "_form",
        "UpdateView" to "_form",
        "DeleteView" to "_confirm_delete",
        "ArchiveIndexView" to "_archive",
        "YearArchiveView" to "_archive_year",
        "MonthArchiveView" to "_archive_month",
        "DayArchiveView" to "_archive_day",
    )
    /**
     * These are plain substrings, so any file mentioning them, even in a comment, is parsed; a
     * file with none of them is never parsed.
     */
    private val templateMarkers = listOf(
        "render", "template", "Template", "reverse", "redirect", "resolve_url", "View",
    )

    fun containsTemplateMarker(text: String): Boolean = templateMarkers.any { text.contains(it) }

    fun findTemplateRefs(filePath: String, source: String): List<TemplateRef> {
        // The prefilter skips parsing; any Throwable from the parser is treated as "no refs".
        if (!containsTemplateMarker(source)) return emptyList()
        val tree = try {
            SyntaxParser.parse("python", source)
        } catch (e: Throwable) {
            return emptyList()
        }
        val refs = mutableListOf<TemplateRef>()
        // Every node in the tree is visited, so nested calls and classes are handled, and visiting
        // order does not matter because of the sort below.
        for (node in tree.root.allNodes()) {
            when (node.type()) {
                "call" -> collectFromCall(tree, filePath, node, refs)
                "class_definition" -> collectFromClass(tree, filePath, node, refs)
            }
        }
        // Implicit refs sort by their model node's offset, explicit ones by their string content's
        // start.
        refs.sortBy { it.start }
        return refs
    }

    private fun collectFromCall(tree: SyntaxTree, filePath: String, node: SyntaxNode, out: MutableList<TemplateRef>) {
        val functionName = PythonSyntaxHelper.getFunctionName(tree, node) ?: return
        val argsNode = node.childByField("arguments")
        // Extra nodes are dropped so positional indexes count real arguments only: in
        // render(request, "a.html"), index 1 is "a.html".
        val args = argsNode?.children().orEmpty().filter { !it.isExtra() }
        // Splats are removed before indexing, so render(*a, "x.html") puts "x.html" at index 0 and
        // index 1 finds nothing.
        val positional = args.filter { it.type() != "keyword_argument" && it.type() != "dictionary_splat" && it.type() != "list_splat" }
        val keywords = args.filter { it.type() == "keyword_argument" }
        // The returned pair supplies the call-site name and line for every ref made from this
        // call.
        val callSite = PythonSyntaxHelper.findLastDefinition(tree, node)

        // A list or tuple argument yields one ref per string, so select_template(["a.html",
        // "b.html"]) gives two refs.
        positionalTemplateIndex[functionName]?.let { index ->
            positional.getOrNull(index)?.let { argNode ->
                stringLiterals(argNode).forEach { s ->
                    makeTemplateRef(tree, filePath, s, TemplateTarget.TEMPLATE, "render", callSite.first, callSite.second)?.let(out::add)
                }
            }
        }
        for (kw in keywords) {
            val keyName = kw.childByField("name")?.let(tree::textOf) ?: continue
            // render(request, template="a.html") matches, while foo(template="a.html") does not,
            // because foo is not in the map.
            val isTarget = keyName in templateNameKeywords ||
                (keyName == "template" && functionName in positionalTemplateIndex)
            if (!isTarget) continue
            val value = kw.childByField("value") ?: continue
            stringLiterals(value).forEach { s ->
                makeTemplateRef(tree, filePath, s, TemplateTarget.TEMPLATE, "template_name", callSite.first, callSite.second)?.let(out::add)
            }
        }
        if (functionName in urlResolvingCalls) {
            val first = positional.firstOrNull()
            if (first != null && first.type() == "string") {
                val target = SyntaxNodeReader.stringValue(tree, first) ?: return
                // Only plain url names, not paths or absolute urls
                if (target.isNotEmpty() && '/' !in target && !target.startsWith("http")) {
                    makeTemplateRef(tree, filePath, first, TemplateTarget.URL_NAME, "reverse", callSite.first, callSite.second)?.let(out::add)
                }
            }
        }
    }

    private fun collectFromClass(tree: SyntaxTree, filePath: String, node: SyntaxNode, out: MutableList<TemplateRef>) {
        val className = node.childByField("name")?.let(tree::textOf) ?: return
        val classLine = node.line()
        val bodyNode = node.childByField("body")
        // Wrapped statements are flattened so assignments inside them are found alongside bare
        // ones.
        val statements = bodyNode?.children().orEmpty().flatMap { PythonSyntaxHelper.unwrapStatement(it) }
        val assignments = statements.filter { it.type() == "assignment" }
        val templateNameAssignments = assignments.filter { assign ->
            assign.childByField("left")?.let(tree::textOf) == "template_name"
        }
        for (assign in templateNameAssignments) {
            val right = assign.childByField("right") ?: continue
            stringLiterals(right).forEach { s ->
                makeTemplateRef(tree, filePath, s, TemplateTarget.TEMPLATE, "template_name", className, classLine)?.let(out::add)
            }
        }
        // An explicit template_name in the class body suppresses the implicit template path.
        if (templateNameAssignments.isNotEmpty()) return

        val superNode = node.childByField("superclasses") ?: return
        val bases = superNode.children()
        // The first base with a known view name decides the suffix.
        val suffix = bases.firstNotNullOfOrNull { base ->
            PythonSyntaxHelper.getCalleeName(tree, base)?.let(viewTemplateSuffixes::get)
        } ?: return

        // Uses the first model or queryset assignment in body order; a model value must be a bare
        // name or an attribute.
        val modelNode = assignments.firstNotNullOfOrNull mapNode@{ assign ->
            val right = assign.childByField("right") ?: return@mapNode null
            when (assign.childByField("left")?.let(tree::textOf)) {
                "model" -> right.takeIf { it.type() == "identifier" || it.type() == "attribute" }
                "queryset" -> PythonSyntaxHelper.findObjectsReceiver(tree, right)
                else -> null
            }
        } ?: return
        val modelName = PythonSyntaxHelper.getCalleeName(tree, modelNode) ?: return
        val appLabel = PythonSyntaxHelper.resolveAppLabel(tree, filePath, PythonSyntaxHelper.getRootName(tree, modelNode))
        // Implicit template: <app>/<model><suffix>.html
        val implicitPath = "$appLabel/${modelName.lowercase()}$suffix.html"
        out += TemplateRef(
            TemplateTarget.TEMPLATE, implicitPath, "implicit", filePath,
            modelNode.startOffset(), modelNode.endOffset(), modelNode.line(), className, classLine, true,
        )
    }

    /**
     * Only direct string children of a list, tuple or parentheses are taken; other expressions
     * give nothing.
     */
    private fun stringLiterals(node: SyntaxNode): List<SyntaxNode> = when (node.type()) {
        "string" -> listOf(node)
        "list", "tuple", "parenthesized_expression" -> node.children().filter { it.type() == "string" }
        else -> emptyList()
    }

    private fun makeTemplateRef(tree: SyntaxTree, filePath: String, node: SyntaxNode, targetKind: TemplateTarget, kind: String, callSite: String?, callSiteLine: Int?): TemplateRef? {
        val text = SyntaxNodeReader.stringValue(tree, node) ?: return null
        // Empty strings make no ref.
        if (text.isEmpty()) return null
        val content = node.childByType("string_content")
        // Without a string_content child, the span falls back to zero length, one past the node's
        // start and never beyond its end.
        val start = content?.startOffset() ?: minOf(node.startOffset() + 1, node.endOffset())
        val end = content?.endOffset() ?: start
        return TemplateRef(targetKind, text, kind, filePath, start, end, node.line(), callSite, callSiteLine)
    }
}
