/*
 * Parses go.mod text, or go.work text when work is set, into a flat list of directives once at
 * construction; later queries only filter that list. Each directive node becomes one Directive, or
 * one per spec for block forms, with its words, line and first comment. Any exception while
 * parsing or walking the tree leaves the list empty.
 */
package com.altatix.projectmodel.go

import app.detect.SyntaxNode
import app.detect.SyntaxParser

/**
 * go.mod / go.work primitive parsed through [SyntaxParser] with the gomod/gowork
 * grammars: single-line and block `require` / `replace` / `exclude`
 * directives are flattened into uniform directive model.
 */
class GoMod(text: String, work: Boolean = false) {

    data class Directive(
        val verb: String,
        val words: List<String>,
        val line: Int,
        val comment: String? = null,
    ) {
        /** True when the first word of the comment is `indirect`. */
        val indirect: Boolean
            get() = comment?.removePrefix("//")?.trim()?.split(' ', '\t', ';')?.firstOrNull() == "indirect"
    }

    private val directives: List<Directive> = runCatching {
        val tree = SyntaxParser.parse(if (work) "gowork" else "gomod", text)
        val out = mutableListOf<Directive>()
        for (child in tree.root().children()) {
            // The suffix is stripped before the check below, so a require_directive node gives the
            // verb require.
            val verb = child.type().removeSuffix("_directive")
            if (!child.type().endsWith("_directive")) continue
            val specs = child.children().filter { it.type().endsWith("_spec") }
            // A directive with no spec children, such as module or go, yields one Directive from
            // its non-comment children; if it has none, nothing is added.
            if (specs.isEmpty()) {
                val words = child.children().filter { !it.isComment() }
                if (words.isNotEmpty()) {
                    out += Directive(
                        verb,
                        words.map { tree.textOf(it).unquote() },
                        child.line(),
                        child.children().firstOrNull { it.isComment() }?.let(tree::textOf),
                    )
                }
            } else {
                for (spec in specs) {
                    val words = spec.children().filter { !it.isComment() }
                        .map { tree.textOf(it).unquote() }.toMutableList()
                    // For replace, the arrow is inserted before the second path, so words a v1 b
                    // v2 become a v1 => b v2. Indexes match because both lists drop the same
                    // comment nodes; with fewer than two paths, no arrow is added.
                    if (verb == "replace") {
                        findModulePathIndex(spec.children().filter { !it.isComment() })?.let {
                            words.add(it, "=>")
                        }
                    }
                    out += Directive(verb, words, spec.line(), spec.children().firstOrNull { it.isComment() }?.let(tree::textOf))
                }
            }
        }
        out
    }.getOrDefault(emptyList())

    /** The declared `module` path. */
    val moduleName: String?
        get() = directives.firstOrNull { it.verb == "module" }?.words?.firstOrNull()

    /** Every directive of [verb] (require/replace/exclude/go/...). */
    fun findDirectives(verb: String): List<Directive> = directives.filter { it.verb == verb }

    /**
     * Strips only one matching pair of double quotes or backticks; shorter or unmatched text is
     * returned as is.
     */
    private fun String.unquote() =
        if (length >= 2 && startsWith("\"") && endsWith("\"")) substring(1, length - 1)
        else if (length >= 2 && startsWith("`") && endsWith("`")) substring(1, length - 1)
        else this

    // Index of the second module or file path, where the `=>` arrow is inserted.
    private fun findModulePathIndex(words: List<SyntaxNode>): Int? =
        words.withIndex().filter { it.value.type() == "module_path" || it.value.type() == "file_path" }
            .getOrNull(1)?.index
}
