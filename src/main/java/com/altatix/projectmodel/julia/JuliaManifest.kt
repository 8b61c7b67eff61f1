/*
 * Parses TOML manifest text into an interpreter version and a list of resolved packages. Package
 * tables come from [deps.<name>] tables when any exist, otherwise from top-level tables other than
 * deps. Each table yields its name, its unquoted version and dependency names gathered from inline
 * deps arrays and [<table>.deps] subtables.
 */
package com.altatix.projectmodel.julia

import com.altatix.projectmodel.TomlTree

data class JuliaManifest(val julia: String?, val packages: List<ResolvedPackage>) {
    companion object {
        fun parse(input: String): JuliaManifest? {
            // Input that fails to parse yields null rather than an empty manifest.
            val tree = TomlTree.PARSER.parse(input) ?: return null
            val entriesByTable = tree.entries.groupBy { it.table }
            // inline `deps = [...]` values, grouped by the table that holds them
            val inlineDeps = tree.elements
                .filter { it.key == listOf("deps") }
                .groupBy { it.table }
            // packages as [deps.<name>] tables
            val namedTables = tree.tables.filter { it.path.size == 2 && it.path[0] == "deps" }
            // otherwise packages sit directly at top level
            val flatTables = tree.tables.filter { it.path.size == 1 && it.path[0] != "deps" }
            // One [deps.X] table is enough to ignore every flat top-level table, so the two
            // layouts are never merged.
            val tables = if (namedTables.isNotEmpty()) namedTables else flatTables
            val parsedTables = tables.map { table ->
                val name = table.path.last()
                val entries = entriesByTable[table.path] ?: emptyList()
                val inlineDepEntries = inlineDeps[table.path].orEmpty()
                val inlineDepNames = inlineDepEntries.map { it.value }
                // dependencies written as a [<table>.deps] subtable: its keys are the names
                val depTable = entriesByTable[table.path + "deps"] ?: emptyList()
                // Multi-part keys are joined with dots, so a key path of a and b becomes a.b.
                val subTableDepNames = depTable.map { it.key.joinToString(".") }
                val version = entries.firstOrNull { it.key == listOf("version") }
                    ?.value
                    ?.let { TomlTree.PARSER.unquote(it) }
                // both forms may name the same dependency
                val deps = (inlineDepNames + subTableDepNames)
                    .distinct()
                Triple(name, version, deps)
            }
            val packagesSeen = HashSet<String>()
            // The first table with a given name wins; two tables ending in Foo give one package
            // carrying the first table's version.
            val packages = parsedTables.mapNotNull { (name, version, deps) ->
                if (!packagesSeen.add(name)) null else ResolvedPackage(name, version, deps)
            }
            // interpreter version from the top-level `julia_version` key
            val rootEntries = entriesByTable[emptyList()] ?: emptyList()
            // Stays null when the key is absent, and is passed through unquote just like the
            // package versions.
            val julia = rootEntries.firstOrNull { it.key == listOf("julia_version") }
                ?.value
                ?.let { TomlTree.PARSER.unquote(it) }
            return JuliaManifest(
                julia = julia,
                packages = packages,
            )
        }
    }
}
