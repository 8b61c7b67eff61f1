/*
 * Parses Mill build source as a Scala syntax tree and turns each object whose extended types match
 * MODULE into a MillModule. parse walks objects recursively, giving nested ones dotted paths, and
 * reads scalaVersion, moduleDeps and the DEPS settings from each module's function definitions.
 * Libraries come only from ivy or mvn interpolated literals, which the private helpers split into
 * coordinates.
 */
package com.altatix.projectmodel.scala

import app.detect.SwiftValueReader
import app.detect.SyntaxNode
import app.detect.SyntaxParser

/** The modules declared by a Mill build. */
data class MillBuild(val modules: List<MillModule>) {
    companion object {
        /**
         * The match can fall anywhere in a type's text, so ScalaModule counts, but the word
         * boundary rejects text such as ModuleX.
         */
        private val MODULE = Regex("""(Module|Tests|TestModule)\b""")
        private val TEST = Regex("""(Tests|TestModule)\b""")
        private val DEPS = listOf("ivyDeps", "mvnDeps", "compileIvyDeps", "compileMvnDeps")
        private val INTERPOLATORS = setOf("ivy", "mvn")

        fun parse(source: String): MillBuild {
            // A parser exception is swallowed and yields an empty build instead of propagating.
            val tree = runCatching { SyntaxParser.parse("scala", source) }.getOrNull()
                ?: return MillBuild(emptyList())
            val reader = SwiftValueReader(tree, SwiftValueReader.collectStringVariables(tree))
            val modules = mutableListOf<MillModule>()

            // prefix holds the enclosing object names, each followed by a dot, so inner inside
            // outer gets the path outer.inner.
            fun collect(nodes: List<SyntaxNode>, prefix: String) {
                nodes.filter { it.nodeType == "object_definition" }.forEach { objectNode ->
                    val name = objectNode.child("name")?.let(reader::getText) ?: return@forEach
                    val templates = objectNode.child("extend")?.childrenOf("type")
                        ?.map(reader::getText).orEmpty()
                    val body = objectNode.child("body")?.children.orEmpty()
                    if (templates.any(MODULE::containsMatchIn)) {
                        // Index the body's function definitions by name.
                        val members = body
                            .filter { it.nodeType == "function_definition" }
                            .associateBy { it.child("name")?.let(reader::getText) }
                        // Concatenates dependencies from every DEPS setting in list order; an
                        // absent setting adds nothing.
                        val libraries = DEPS.flatMap { dep ->
                            members[dep]?.child("body")?.dependenciesOf(reader).orEmpty()
                        }
                        // test is set when an extended type also matches TEST, e.g. ScalaTests;
                        // moduleDeps keeps the text of each named, non-missing argument.
                        modules += MillModule(
                            path = "$prefix$name",
                            scalaVersion = reader.resolveString(members["scalaVersion"]?.child("body")),
                            libraries = libraries,
                            moduleDeps = members["moduleDeps"]?.child("body")?.child("arguments")
                                ?.children?.filter { it.isNamed && !it.isMissing }
                                ?.map(reader::getText).orEmpty(),
                            test = templates.any(TEST::containsMatchIn),
                            line = objectNode.line()
                        )
                    }
                    // Recurses even into objects that are not modules, so modules nested in plain
                    // objects are still found.
                    collect(body, "$prefix$name.")
                }
            }
            collect(tree.root().children, "")
            return MillBuild(modules)
        }

        /** `ivy`/`mvn`-interpolated dependencies in this node's subtree. */
        private fun SyntaxNode.dependenciesOf(reader: SwiftValueReader): List<ScalaDependency> =
            descendants()
                .filter { it.isInterpolatedDependency(reader) }
                .mapNotNull { it.parseInterpolatedDependency(reader) }
                .toList()

        private fun SyntaxNode.isInterpolatedDependency(reader: SwiftValueReader): Boolean =
            nodeType == "interpolated_string_expression" &&
                child("interpolator")?.let(reader::getText) in INTERPOLATORS

        private fun SyntaxNode.parseInterpolatedDependency(reader: SwiftValueReader): ScalaDependency? {
            val raw = findDescendant("interpolated_string")?.let(reader::getText)?.removeSurrounding("\"")
                ?: return null
            // A literal with $ has interpolated parts of unknown value, so it is skipped.
            if ('$' in raw) return null
            val coordinates = raw.substringBefore(';')
            val cross = "::" in coordinates
            // For org::name:1.0;x, coordinates is org::name:1.0, cross is true, and splitting on
            // runs of colons gives org, name and 1.0.
            val parts = coordinates.split(Regex(":+"))
            // The organization and name must be non-blank; a blank version becomes null.
            if (parts.size < 2 || parts[0].isBlank() || parts[1].isBlank()) return null
            return ScalaDependency(
                parts[0],
                parts[1],
                parts.getOrNull(2)?.ifBlank { null },
                cross,
                null,
                line()
            )
        }
    }
}
