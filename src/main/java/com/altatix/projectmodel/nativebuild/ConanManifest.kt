package com.altatix.projectmodel.nativebuild

import app.detect.PathUtils
import app.detect.SyntaxNode
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/** A Conan package manifest: `conanfile.txt` (INI text) or `conanfile.py` (Python recipe). */
public data class ConanManifest(
    /** Path of the manifest file. */
    val file: String,
    /** Path of the `conan.lock` beside the manifest, or null when there is none. */
    val lock: String?,
    val dependencies: List<NativeDependency>,
) {
    public companion object {
        public const val TEXT: String = "conanfile.txt"
        public const val PYTHON: String = "conanfile.py"
        public const val LOCK: String = "conan.lock"

        /**
         * Python comes first, so when a directory holds both manifests, conanfile.py is the one
         * parsed.
         */
        public val MANIFESTS: List<String> = listOf(PYTHON, TEXT)
        private val SECTIONS = setOf("requires", "tool_requires", "test_requires", "build_requires")

        /** Finds the first manifest in [dir], null if it has none. */
        public fun findManifest(dir: String, locator: PathUtils): ConanManifest? {
            val file = MANIFESTS.map { PathUtils.join(dir, it) }.firstOrNull { locator.exists(it) } ?: return null
            // An unreadable manifest is still returned, with an empty dependency list.
            val text = locator.read(file).orEmpty()
            val dependencies = if (file.endsWith(".py")) {
                parsePythonManifest(text, file)
            } else {
                parseTextManifest(text, file)
            }
            return ConanManifest(file, PathUtils.join(dir, LOCK).takeIf { locator.exists(it) }, dependencies)
        }

        // conanfile.txt: `[requires]` and friends are sections of `name/version` lines;
        // each dependency points at its own 1-based line.
        private fun parseTextManifest(text: String, file: String): List<NativeDependency> {
            val deps = mutableListOf<NativeDependency>()
            var section: String? = null
            text.lines().forEachIndexed { i, raw ->
                val line = raw.substringBefore('#').trim()
                when {
                    line.isEmpty() -> Unit
                    // Any bracketed header replaces the current section. An unknown section such
                    // as `[generators]` therefore turns off collection until a listed section
                    // appears. Lines before the first header are skipped because a null section is
                    // not in SECTIONS.
                    line.startsWith("[") && line.endsWith("]") -> section = line.removeSurrounding("[", "]").trim()
                    // The index is 0-based, so one is added to get the 1-based line number.
                    section in SECTIONS ->
                        createDependency(line, file, i + 1, section.takeUnless { it == "requires" })
                            ?.let { deps += it }
                }
            }
            return deps
        }

        // conanfile.py: dependencies come from `requires = "a", "b"` style assignments and
        // `self.requires(...)` / `self.test_requires(...)` style calls. String literals only;
        // an interpolated literal is dropped. A parse failure yields no dependencies.
        private fun parsePythonManifest(text: String, file: String): List<NativeDependency> {
            val tree = runCatching { SyntaxParser.parse("python", text) }.getOrNull() ?: return emptyList()
            // walk() visits every node, so assignments and calls nested inside classes or methods
            // are also found.
            return tree.root().walk().flatMap { extractDependencies(tree, file, it) }.toList()
        }

        private fun extractDependencies(
            tree: SyntaxTree,
            file: String,
            node: SyntaxNode,
        ): Sequence<NativeDependency> = when (node.type()) {
            // Attributes: `requires = "a/1.0", "b/2.0"` contributes the literals of the
            // right-hand side as dependencies of that section.
            "assignment" -> {
                val section = node.child("left")
                    ?.takeIf { it.type() == "identifier" }
                    ?.let(tree::text)
                    ?.takeIf { it in SECTIONS }
                if (section == null) {
                    emptySequence()
                } else {
                    collectLiterals(tree, node.child("right"))
                        .map { (l, refName) -> createDependency(refName, file, l, section.takeUnless { it == "requires" }) }
                        .asSequence()
                        .filterNotNull()
                }
            }
            // Methods: a `self.requires` / `self.test_requires` call contributes its
            // first string literal argument under that section.
            "call" -> {
                val function = node.child("function")?.takeIf { it.type() == "attribute" }
                val section = function
                    ?.child("attribute")
                    ?.let(tree::text)
                    ?.takeIf { it in SECTIONS && function.child("object")?.let(tree::text) == "self" }
                val literal = node
                    .child("arguments")
                    ?.children()
                    ?.firstOrNull { it.type() == "string" }
                if (section != null && literal != null) {
                    sequenceOf(
                        stringValue(tree, literal)?.let { refName ->
                            createDependency(refName, file, literal.line(), section.takeUnless { it == "requires" })
                        },
                    ).filterNotNull()
                } else {
                    emptySequence()
                }
            }
            else -> emptySequence()
        }

        // Collects string literals from a value expression: a single `string`, a tuple
        // (`requires = "a", "b"`), or a list/expression list. Other operands are skipped.
        private fun collectLiterals(tree: SyntaxTree, node: SyntaxNode?): List<Pair<Int, String>> {
            if (node == null) return emptyList()
            return when (node.type()) {
                "string" -> listOfNotNull(stringValue(tree, node)?.let { node.line() to it })
                "tuple", "list", "expression_list", "parenthesized_expression" ->
                    node.children().flatMap { collectLiterals(tree, it) }
                else -> emptyList()
            }
        }

        // Concatenated `string_content` children of a string literal, "" when it has none,
        // null when the literal interpolates.
        private fun stringValue(tree: SyntaxTree, node: SyntaxNode): String? {
            val kids = node.children()
            // An interpolated literal has no fixed text, so it yields no dependency.
            if (kids.any { it.type() == "interpolation" }) return null
            val content = kids.filter { it.type() == "string_content" }
            // An empty literal yields "". createDependency then rejects it because the name is
            // blank.
            if (content.isEmpty()) return ""
            return content.joinToString("") { tree.text(it).toString() }
        }

        // `name[/version]`: `/` separates name from version. The label joins the version
        // and the section kind, if any.
        private fun createDependency(
            refName: String,
            file: String,
            l: Int,
            kind: String?,
        ): NativeDependency? {
            val name = refName.substringBefore('/').trim()
            if (name.isBlank()) return null
            // With no `/`, the version is null. For example, "zlib/1.2.13" under tool_requires
            // gives name "zlib" and label "1.2.13 · tool requires". Any text after the first `/`,
            // including further slashes, stays in the version.
            val ver = refName.substringAfter('/', "").trim().ifBlank { null }
            // The label is null only when there is neither a version nor a kind. Plain `requires`
            // passes a null kind, so it is never labelled.
            val label = listOfNotNull(ver, kind?.replace('_', ' ')).joinToString(" · ").ifBlank { null }
            return NativeDependency(name, label, file, l)
        }
    }
}
