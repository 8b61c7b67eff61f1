/*
 * Finds the earliest place in a Python source file where DJANGO_SETTINGS_MODULE is set, either by
 * assigning to an environ subscript or by calling setdefault on environ. parse screens the raw
 * text, builds a syntax tree, passes each node from nodes() through extractModule, and keeps the
 * match that starts first.
 */
package com.altatix.projectmodel.python.django

import app.detect.SyntaxNode
import app.detect.SyntaxNodeReader
import app.detect.SyntaxParser
import app.detect.SyntaxTree

/**
 * Where `DJANGO_SETTINGS_MODULE` is set in a Python source file.
 */
public data class DjangoSettingsModule(
    /** The module the setting names, or null when its value could not be read. */
    val module: String?,
    /** Path of the file the setting was found in. */
    val file: String,
    /** Line of the setting. */
    val line: Int,
) {
    public companion object {
        public const val VARIABLE: String = "DJANGO_SETTINGS_MODULE"

        /** Extracts the earliest setting from a source file, or null when none is found. */
        public fun parse(
            relativePath: String,
            content: String,
        ): DjangoSettingsModule? {
            // A file that mentions the name only in a comment or unrelated string still gets
            // parsed, and may then yield null.
            if (VARIABLE !in content) return null
            // Any parse failure is treated the same as finding no setting.
            val tree = runCatching { SyntaxParser.parse("python", content) }.getOrNull() ?: return null
            // The smallest start byte wins whatever order nodes() returns, e.g. a setdefault at
            // byte 40 beats an assignment at byte 300.
            val first =
                tree.root().nodes()
                    .mapNotNull { node -> toModulePair(tree, node) }
                    .minByOrNull { it.first.startByte() }
                    ?: return null
            return DjangoSettingsModule(
                module = first.second.moduleName,
                file = relativePath,
                line = first.first.line(),
            )
        }

        private fun extractModule(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): ModuleRef? =
            when (node.type()) {
                "assignment" -> {
                    val target = node.child("left")
                    val subscript = target?.takeIf { it.type() == "subscript" }
                    // Uses the "subscript" field if present, else the last child that is neither a
                    // keyword nor the "value" field.
                    val key =
                        subscript?.child("subscript")
                            ?: subscript?.children()?.lastOrNull { !it.isKeyword() && it.fieldName() != "value" }
                    // Both a bare environ and any attribute named environ count, so environ[...]
                    // and os.environ[...] both match.
                    val isEnviron = subscript != null && isEnvironAccess(tree, subscript.child("value"))
                    if (isEnviron && SyntaxNodeReader.stringValue(tree, key) == VARIABLE) {
                        ModuleRef(SyntaxNodeReader.stringValue(tree, node.child("right")))
                    } else {
                        null
                    }
                }

                "call" -> {
                    val function = node.child("function")
                    val args = node.child("arguments")?.let { SyntaxNodeReader.nonExtraChildren(it) }.orEmpty()
                    val method =
                        if (function?.type() == "attribute") function.child("attribute")?.let { tree.text(it) } else null
                    val isSetdefault = method == "setdefault" && isEnvironAccess(tree, function?.child("object"))
                    // For os.environ.setdefault("DJANGO_SETTINGS_MODULE", "site.settings"), the
                    // result's module is "site.settings"; extra arguments are ignored.
                    if (isSetdefault && args.size >= 2 && SyntaxNodeReader.stringValue(tree, args[0]) == VARIABLE) {
                        ModuleRef(SyntaxNodeReader.stringValue(tree, args[1]))
                    } else {
                        null
                    }
                }

                else -> null
            }

        private fun isEnvironAccess(
            tree: SyntaxTree,
            node: SyntaxNode?,
        ): Boolean =
            when (node?.type()) {
                "identifier" -> tree.text(node) == "environ"

                "attribute" -> node.child("attribute")?.let(tree::text) == "environ"

                else -> false
            }

        private fun toModulePair(
            tree: SyntaxTree,
            node: SyntaxNode,
        ): Pair<SyntaxNode, ModuleRef>? = extractModule(tree, node)?.let { node to it }

        /**
         * Wrapping the possibly null name keeps "found but unreadable value" apart from "not a
         * setting", which a null ModuleRef means.
         */
        private class ModuleRef(val moduleName: String?)
    }
}
