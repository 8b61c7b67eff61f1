/*
 * Reads an sbt build definition into a list of projects and a build-wide Scala version, working
 * from a Scala syntax tree. parse first collects top-level `Seq(...)` vals so that later
 * references to them by name can be expanded. It then walks the top-level statements. Bare setting
 * expressions fill one shared global ProjectBuilder, and vals that declare a project go through
 * parseProject, which fills a ProjectBuilder of its own. The global builder is applied only to the
 * root project (dir ""), which is created if none was declared. If parsing throws, the result is
 * one default root project with no Scala version.
 */
package com.altatix.projectmodel.scala

import app.detect.SwiftValueReader
import app.detect.SyntaxNode
import app.detect.SyntaxParser

data class SbtBuild(
    val projects: List<SbtProject>,
    val scalaVersion: String?,
) {
    /**
     * Matches dir exactly, and the root's dir is "" because parseProject strips "./" and a
     * trailing "/" and maps "." to "".
     */
    fun at(dir: String): SbtProject? = projects.firstOrNull { it.dir == dir }

    companion object {
        fun parse(source: String): SbtBuild {
            // runCatching turns any parser exception into the fallback build below.
            val tree = runCatching { SyntaxParser.parse("scala", source) }.getOrNull()
                ?: return SbtBuild(listOf(SbtProject.rootProject()), null)
            val values = SwiftValueReader(tree, SwiftValueReader.collectStringVariables(tree))
            // Only direct children of the tree's root are considered, so vals nested inside
            // objects or blocks are not seen.
            val declarations = tree.rootNode().children().filter { it.type() == "val_definition" }
            // Top-level `val x = Seq(...)` definitions, resolved later when referenced by name
            val seqVars = declarations.mapNotNull { decl ->
                val name = values.getText(decl.childByFieldName("pattern") ?: return@mapNotNull null)
                    ?: return@mapNotNull null
                val value = decl.childByFieldName("value") ?: return@mapNotNull null
                // Only direct `Seq(...)` calls are kept; if a name is declared twice, toMap keeps
                // the later one.
                if (value.type() != "call_expression" ||
                    value.childByFieldName("function")?.let { values.getText(it) } != "Seq"
                ) return@mapNotNull null
                name to value
            }.toMap()
            val deps = DependencyVisitor(values, seqVars)
            val global = ProjectBuilder()
            val projects = ArrayList<SbtProject>()
            for (statement in tree.rootNode().children()) {
                when (statement.type()) {
                    "infix_expression" -> deps.visit(statement, global)
                    "val_definition" -> projects += parseProject(statement, values, deps) ?: continue
                }
            }
            val root = projects.firstOrNull { it.dir.isEmpty() } ?: SbtProject.rootProject()
            val rootProject = global.applyTo(root)
            // A declared root is replaced in place so project order is kept; otherwise the built
            // root is put first. Any project still lacking a Scala version then takes the
            // ThisBuild one.
            val merged = when {
                projects.any { it.dir.isEmpty() } -> projects.map {
                    if (it.dir.isEmpty()) rootProject else it
                }
                else -> listOf(rootProject) + projects
            }.map { it.copy(scalaVersion = it.scalaVersion ?: global.buildScalaVersion) }
            // The build version prefers `ThisBuild / scalaVersion` and falls back to the root
            // project's own version.
            return SbtBuild(merged, global.buildScalaVersion ?: rootProject.scalaVersion)
        }

        private fun parseProject(
            decl: SyntaxNode,
            values: SwiftValueReader,
            deps: DependencyVisitor,
        ): SbtProject? {
            val variable = decl.childByFieldName("pattern") ?: return null
            if (variable.type() != "identifier") return null
            val variableName = values.getText(variable) ?: return null
            var declaredBase: String? = null
            val dependsOn = ArrayList<String>()
            val aggregate = ArrayList<String>()
            val settings = ProjectBuilder()
            var isProjectDeclaration = false

            // Walks chained calls such as `project.in(file("a")).settings(...).dependsOn(b)` from
            // the outside in. For each field_expression it scans the receiver first and then
            // handles the called member.
            fun scan(node: SyntaxNode?) {
                node ?: return
                when (node.type()) {
                    "identifier" -> if (values.getText(node) == "project") isProjectDeclaration = true
                    "parenthesized_expression" -> scan(node.children().firstOrNull { it.isNamed() })
                    "call_expression" -> {
                        val function = node.childByFieldName("function")
                        val arguments = node.childByFieldName("arguments")?.children()?.filter {
                            it.isNamed() && !it.isExtra()
                        }.orEmpty()
                        if (function != null && function.type() == "identifier" && values.getText(function) == "Project") {
                            isProjectDeclaration = true
                            // For `Project("id", file("dir"))`, the second argument is the base
                            // directory.
                            declaredBase = arguments.getOrNull(1)?.let { extractArgument(it, values) }
                        } else if (function != null && function.type() == "field_expression") {
                            scan(function.childByFieldName("value"))
                            when (function.childByFieldName("field")?.let { values.getText(it) }) {
                                "settings" -> arguments.forEach { deps.visit(it, settings) }
                                "dependsOn" -> arguments.forEach {
                                    // Drops a configuration suffix, so that `core % "test->test"`
                                    // is recorded as "core".
                                    dependsOn += values.getText(it).substringBefore(' ').substringBefore('%').trim()
                                }
                                "aggregate" -> arguments.forEach { aggregate += values.getText(it) }
                                "in" -> declaredBase = arguments.firstOrNull()?.let { extractArgument(it, values) }
                            }
                        }
                    }

                    "infix_expression" -> values.flattenInfix(node).let { parts ->
                        if (parts.size == 3 && values.getText(parts[0]) == "project" && values.getText(parts[1]) == "in") {
                            isProjectDeclaration = true
                            // In `project in file("x")` the third flattened part is the directory
                            // expression.
                            declaredBase = extractArgument(values.flattenInfix(node)[2], values)
                        }
                    }
                }
            }

            scan(decl.childByFieldName("value"))
            if (!isProjectDeclaration) return null
            // Worked example: a base of "./modules/a/" becomes "modules/a". With no base, the
            // variable name is used, and "." becomes "" (the root).
            val dir = (declaredBase ?: variableName).removePrefix("./").removeSuffix("/").let {
                if (it == ".") "" else it
            }
            val project = SbtProject(
                variableName,
                dir,
                null,
                null,
                emptyList(),
                dependsOn,
                aggregate,
                decl.line(),
            )
            // Settings are applied last, so a `name` or `scalaVersion` from `.settings(...)`
            // overrides the values passed here.
            return settings.applyTo(project)
        }

        private fun extractArgument(node: SyntaxNode, values: SwiftValueReader): String? {
            // A string or a variable is resolved directly. For a call such as `file("x")`, only
            // its first named argument is resolved.
            if (node.type() != "call_expression") return values.resolveString(node)
            return node.childByFieldName("arguments")?.children()?.firstOrNull { it.isNamed() }
                ?.let(values::resolveString)
        }
    }

    private class ProjectBuilder {
        var name: String? = null
        var scalaVersion: String? = null
        var buildScalaVersion: String? = null
        private val dependencies = ArrayList<ScalaDependency>()

        /**
         * Values the builder has set win over the project's own, and the collected libraries are
         * appended after the existing ones.
         */
        fun applyTo(project: SbtProject): SbtProject = project.copy(
            name = name ?: project.name,
            scalaVersion = scalaVersion ?: buildScalaVersion ?: project.scalaVersion,
            libraries = project.libraries + dependencies,
        )

        /**
         * Returns the same mutable list, so `+=` in DependencyVisitor adds straight into this
         * builder.
         */
        val libraries: ArrayList<ScalaDependency> get() = dependencies
    }

    private class DependencyVisitor(
        private val values: SwiftValueReader,
        private val seqVariables: Map<String, SyntaxNode>,
    ) {
        fun visit(node: SyntaxNode, project: ProjectBuilder) {
            visitExpression(node, project, 0)
        }

        private fun visitExpression(node: SyntaxNode, project: ProjectBuilder, depth: Int) {
            // A name referring to a Seq variable: visit its elements, with limited nesting
            if (node.type() == "identifier" && depth < 4) {
                seqVariables[values.getText(node)]?.childByFieldName("arguments")?.children()
                    ?.filter { it.isNamed() }
                    ?.forEach { visitExpression(it, project, depth + 1) }
                // Any identifier ends here, even one that names no known Seq.
                return
            }

            // Nodes that are not infix expressions carry no setting and are ignored.
            if (values.getInfixOperator(node) == null) return
            // The grammar gives every operator one precedence, so `a += b % c` nests as
            // `(a += b) % c`: the chain is split at its assignment operator instead.
            val chain = values.flattenInfix(node)
            // The first operator ending in "=" (`:=`, `+=`, `++=`) splits the chain. The split
            // needs at least one part on each side.
            val at = chain.indexOfFirst { it.fieldName == "operator" && values.getText(it).endsWith("=") }
            if (at < 1 || at == chain.lastIndex) return
            val operator = values.getText(chain[at])
            val rightParts = chain.drop(at + 1)
            val right = rightParts.first()
            val parts = chain.subList(0, at)
            // The target is the last part left of the operator. For `ThisBuild / scalaVersion` the
            // parts are [ThisBuild, /, scalaVersion], hence the size-3 check.
            val target = values.getText(parts.last())
            val isThisBuild = parts.size == 3 && values.getText(parts[0]) == "ThisBuild"

            when {
                // Passes the whole right-hand chain. For example, `"org" %% "lib" % "1.0"` gives
                // five parts.
                target == "libraryDependencies" && operator == "+=" -> parseDependency(rightParts)?.let {
                    project.libraries += it
                }
                target == "libraryDependencies" && operator in setOf("++=", ":=") -> {
                    // Each element of `Seq(...)` is flattened and parsed separately. A right side
                    // that is not a call, such as a variable, adds nothing here.
                    if (right.type() == "call_expression") {
                        right.childByFieldName("arguments")?.children()?.filter { it.isNamed() }?.forEach {
                            parseDependency(values.flattenInfix(it))?.let { dependency -> project.libraries += dependency }
                        }
                    }
                }
                target == "scalaVersion" && operator == ":=" -> values.resolveString(right)?.let {
                    if (isThisBuild) project.buildScalaVersion = it else project.scalaVersion = it
                }
                // `ThisBuild / name` is ignored; only a project's own name is recorded.
                target == "name" && operator == ":=" && !isThisBuild -> {
                    project.name = values.resolveString(right)
                }
            }
        }

        // Parses `org % artifact % version [% configuration]`, also with %% and %%%
        private fun parseDependency(parts: List<SyntaxNode>): ScalaDependency? {
            // Parts alternate operand and operator, so org, op, artifact, %, version needs at
            // least five.
            if (parts.size < 5) return null
            val operator = values.getText(parts[1])
            if (operator !in setOf("%", "%%", "%%%") || values.getText(parts[3]) != "%") return null
            val organization = values.resolveString(parts[0]) ?: return null
            val artifact = values.resolveString(parts[2]) ?: return null
            // Both %% and %%% mark the artifact as cross-versioned.
            val crossVersion = operator in setOf("%%", "%%%")
            // A configuration such as `% Test` cannot be resolved as a string, so its raw text
            // "Test" is used and then lowercased to "test".
            val configuration = if (parts.size >= 7 && values.getText(parts[5]) == "%") {
                values.resolveString(parts[6]) ?: values.getText(parts[6])
            } else null
            // If the version cannot be resolved, the dependency is still returned, with a null
            // version.
            val version = values.resolveString(parts[4])
            return ScalaDependency(organization, artifact, version, crossVersion, configuration?.lowercase(), parts[0].line())
        }
    }
}
