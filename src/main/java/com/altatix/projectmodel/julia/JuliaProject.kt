/*
 * Parses the text of a Julia project TOML into a JuliaProject, or returns null when the parser
 * yields no tree. Top-level entries supply name and version. Entries under [deps] become non-test
 * dependencies, and [extras] entries named by the test target become test dependencies. Each
 * dependency takes its constraint from the [compat] entry with the same dotted key, and the julia
 * entry in [compat] gives the language constraint and its line.
 */
package com.altatix.projectmodel.julia

import com.altatix.projectmodel.TomlTree

data class JuliaProject(
    val name: String?,
    val version: String?,
    val dependencies: List<JuliaDependency>,
    val julia: String?,
    val juliaLine: Int?,
) {
    companion object {
        fun fromToml(text: String): JuliaProject? {
            val tree = TomlTree.PARSER.parse(text) ?: return null
            // Keys are joined with "." and values unquoted; with associate, a repeated key keeps
            // its last value.
            val topLevel = tree.entriesOf(emptyList()).associate {
                it.key.joinToString(".") to TomlTree.PARSER.unquote(it.value)
            }
            // Values stay raw here and are unquoted only where a constraint is read.
            val compat = tree.entriesOf(listOf("compat")).associateBy { it.key.joinToString(".") }
            // Names listed under [targets] test = [...] select which [extras] entries are test dependencies
            val testTargets = tree.elements
                .filter { it.table == listOf("targets") && it.key == listOf("test") }
                .map { it.value }
                .toSet()

            val deps = tree.entriesOf(listOf("deps")).map { entry ->
                val name = entry.key.joinToString(".")
                val constraint = compat[entry.key.joinToString(".")]?.value?.let { TomlTree.PARSER.unquote(it) }
                JuliaDependency(name = name, compat = constraint, line = entry.line, test = false)
            }
            val extras = tree.entriesOf(listOf("extras"))
                .filter { it.key.joinToString(".") in testTargets }
                .map { entry ->
                    val name = entry.key.joinToString(".")
                    val constraint = compat[entry.key.joinToString(".")]?.value?.let { TomlTree.PARSER.unquote(it) }
                    JuliaDependency(name = name, compat = constraint, line = entry.line, test = true)
                }
            // Regular dependencies come before test extras in the resulting list.
            val allDeps = deps + extras
            val juliaCompat = compat["julia"]
            return JuliaProject(
                name = topLevel["name"],
                version = topLevel["version"],
                dependencies = allDeps,
                julia = juliaCompat?.value?.let { TomlTree.PARSER.unquote(it) },
                juliaLine = juliaCompat?.line,
            )
        }
    }
}
