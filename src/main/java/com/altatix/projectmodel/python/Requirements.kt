/*
 * Turns requirements-file text into structured data by parsing it with the "requirements" grammar
 * and walking the tree's top-level nodes. parseRequirements reads each requirement node's name,
 * extras, version pairs, spec and marker, and parseRequirement runs a single line through it.
 * parseRequirementPaths reads include options instead. All go through parseTree, so unparseable
 * text gives an empty result.
 */
package com.altatix.projectmodel.python

import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * Parsing for requirements files, built on the [SyntaxParser] "requirements" grammar
 * (package tokens, version operators, extras and markers as named fields).
 */
object Requirements {

    /**
     * range holds the whole version spec as written, while versions splits it into comparator and
     * version pairs.
     */
    data class Requirement(
        val name: String,
        val extras: Set<String>,
        val range: String?,
        val versions: List<Pair<String, String>>,
        val marker: String?,
        val line: Int,
    )

    /** Paths referenced by `-r`/`--requirement` options; URLs are skipped. */
    fun parseRequirementPaths(text: String): List<String> {
        val tree = parseTree(text) ?: return emptyList()
        return tree.root.children
            .filter { n ->
                n.kind == "global_opt" &&
                    tree.text(n.findChild("option") ?: return@filter false)?.trim() in REQUIREMENT_FLAGS
            }
            .mapNotNull { n ->
                n.findChild("path")?.let { tree.text(it) }?.trim()?.takeIf { it.isNotEmpty() && "://" !in it }
            }
    }

    /**
     * Returns null unless exactly one requirement parses, so "a\nb" gives null.
     */
    fun parseRequirement(text: String): Requirement? = parseRequirements(text.trim() + "\n").singleOrNull()

    fun parseRequirements(text: String): List<Requirement> {
        val tree = parseTree(text) ?: return emptyList()
        return tree.root.children.filter { it.kind == "requirement" }.mapNotNull { n ->
            val name = n.findChild("package")?.let { tree.text(it) }?.trim().takeIf { !it.isNullOrEmpty() } ?: return@mapNotNull null
            val spec = n.findChild("version_spec")
            // Only adjacent comparator-then-version children pair up, so children ">=", "1.0",
            // "<", "2.0" give (">=","1.0") and ("<","2.0"), and ("1.0","<") is dropped.
            val versions = spec?.children.orEmpty().zipWithNext().mapNotNull { (a, b) ->
                if (a.kind == "version_cmp" && b.kind == "version") {
                    tree.text(a)!!.trim() to tree.text(b)!!.trim()
                } else null
            }
            val extras = n.findChild("extras")?.children.orEmpty()
                .filter { it.kind == "package" }.map { tree.text(it)!!.trim() }.toSet()
            // For example "(>=1.0)" becomes ">=1.0", and a blank spec becomes null.
            val range = spec?.let { tree.text(it)?.trim()?.removeSurrounding("(", ")")?.trim()?.takeIf(String::isNotEmpty) }
            val marker = n.findChild("marker_spec")?.let { tree.text(it) }?.trim()?.removePrefix(";")?.trim()?.takeIf(String::isNotEmpty)
            Requirement(name, extras, range, versions, marker, n.line)
        }
    }

    // The grammar expects a trailing newline; parse failures yield no tree.
    private fun parseTree(text: String): SyntaxTree? =
        runCatching { SyntaxParser.parse("requirements", if (text.endsWith("\n")) text else "$text\n") }.getOrNull()

    /**
     * Trimmed option text must match one of these exactly.
     */
    private val REQUIREMENT_FLAGS = setOf("-r", "--requirement")
}
