/*
 * Turns rockspec Lua source into a Rockspec by parsing it with SyntaxParser, indexing top-level
 * assignments by variable name, and reading their values through LuaTableReader. Regular and test
 * dependency entries are merged, tagged with a test flag and parsed by
 * RockDependency.parseDependency. The entry named "lua" is split off as the interpreter
 * constraint. A parse failure yields an all-empty record instead of an exception.
 */
package com.altatix.projectmodel.lua

import app.detect.LuaTableReader
import app.detect.SyntaxParser

/**
 * A parsed `*.rockspec` manifest: package metadata, dependencies, and build modules/programs.
 * All fields are nullable/empty rather than throwing.
 */
data class Rockspec(
    val name: String?,
    val version: String?,
    val summary: String?,
    val dependencies: List<RockDependency>,
    val lua: String?,
    val buildType: String?,
    val modules: Map<String, String>,
    val programs: Map<String, String>,
    val testType: String?,
) {
    companion object {
        fun parseRockspec(source: String): Rockspec {
            // Returned when the parser throws or returns null.
            val empty = Rockspec(null, null, null, emptyList(), null, null, emptyMap(), emptyMap(), null)
            val tree = runCatching { SyntaxParser.parse("lua", source) }.getOrNull() ?: return empty
            // Only top-level assignments whose target is a plain identifier are kept; if a name is
            // assigned twice, toMap keeps the later value.
            val assignments = tree.rootNode().children()
                .filter { it.type() == "assignment_statement" }
                .mapNotNull { assignment ->
                    val name = assignment.childOfType("variable_list")?.childByFieldName("name")
                        ?.takeIf { it.type() == "identifier" }
                        ?.let { tree.textOf(it) }
                        ?: return@mapNotNull null
                    val value = assignment.childOfType("expression_list")?.childByFieldName("value")
                        ?: return@mapNotNull null
                    name to value
                }.toMap()
            val lt = LuaTableReader(tree)

            // Each item becomes ((text, line), isTest); regular entries come first, so a "lua"
            // entry in dependencies wins over one in test_dependencies.
            val entries = lt.positionalEntries(assignments["dependencies"]).map { (v, line) -> v to line to false } +
                lt.positionalEntries(assignments["test_dependencies"]).map { (v, line) -> v to line to true }
            // Entries that parseDependency rejects, such as blank strings or ones starting with an
            // operator like ">= 1.0", are dropped.
            val dependencies = entries.mapNotNull { (entry, test) ->
                RockDependency.parseDependency(entry.first, entry.second, test)
            }

            fun build(name: String) = lt.field(assignments["build"], name)

            // The lua entry is kept out of dependencies and only its constraint is stored;
            // programs come from build.install.bin.
            return Rockspec(
                name = lt.stringValue(assignments["package"]),
                version = lt.stringValue(assignments["version"]),
                summary = lt.stringValue(lt.field(assignments["description"], "summary")),
                dependencies = dependencies.filter { it.name != "lua" },
                lua = dependencies.firstOrNull { it.name == "lua" }?.constraint,
                buildType = lt.stringValue(build("type")),
                modules = lt.toMap(build("modules")),
                programs = lt.toMap(lt.field(build("install"), "bin")),
                testType = lt.stringValue(lt.field(assignments["test"], "type")),
            )
        }
    }
}
