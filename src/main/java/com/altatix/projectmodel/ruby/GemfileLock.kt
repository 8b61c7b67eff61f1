/*
 * Parses Gemfile.lock text in one pass into locked specs, top-level dependencies, Ruby version and
 * Bundler version. Unindented lines set the current section, and indentation depth then tells spec
 * entries (4 spaces) from their dependency lines (6) and DEPENDENCIES entries (2). A spec is saved
 * when the next spec, a new section or the end of input arrives.
 */
package com.altatix.projectmodel.ruby

data class GemfileLock(
    val specs: List<LockedGem>,
    val dependencies: List<Pair<String, String?>>,
    val ruby: String?,
    val bundler: String?,
) {
    companion object {
        private val SOURCES = setOf("GEM", "PATH", "GIT")
        private const val ENTRY_INDENT = 2
        private const val SPEC_INDENT = 4
        private const val DEPENDENCY_INDENT = 6
        /**
         * Takes a name up to a space, paren or bang, an optional bang and an optional
         * parenthesised version; `foo!` gives foo with an empty version group.
         */
        private val ENTRY = Regex("""^([^\s(!]+)!?(?: \(([^)]*)\))?$""")
        private val PATCHLEVEL = Regex("""p\d+.*$""")

        /** Parses the text of a Gemfile.lock; specs are de-duplicated by name. */
        fun parse(text: String): GemfileLock {
            val specs = mutableListOf<LockedGem>()
            val dependencies = mutableListOf<Pair<String, String?>>()
            var ruby: String? = null
            var bundler: String? = null
            var section = ""
            var current: LockedGem? = null
            for (line in text.lineSequence()) {
                val stripped = line.trimEnd()
                if (stripped.isEmpty()) continue
                // The pending spec is saved before switching sections, or it would be lost.
                if (!stripped.startsWith(" ")) {
                    current?.let { specs += it }
                    current = null
                    section = stripped
                    continue
                }
                val indent = stripped.length - stripped.trimStart().length
                val content = stripped.trim()
                if (section in SOURCES && indent == SPEC_INDENT) {
                    current?.let { specs += it }
                    val match = ENTRY.matchEntire(content)
                    // An unmatched line leaves no current spec, so its dependency lines are
                    // dropped; version 1.15.4-x86_64-linux keeps only 1.15.4.
                    current = match?.let {
                        LockedGem(
                            name = it.groupValues[1],
                            version = it.groupValues[2].substringBefore('-').ifEmpty { null },
                            dependencies = emptyList(),
                            local = section != "GEM",
                        )
                    }
                } else if (section in SOURCES && indent == DEPENDENCY_INDENT) {
                    val match = ENTRY.matchEntire(content)
                    // Dependency lines with no open spec are ignored; unparseable ones leave the
                    // spec unchanged.
                    current = current?.let { gem ->
                        match?.let { m ->
                            gem.copy(dependencies = gem.dependencies + (m.groupValues[1] to m.groupValues[2].ifEmpty { null }))
                        } ?: gem
                    }
                } else if (section == "DEPENDENCIES" && indent == ENTRY_INDENT) {
                    ENTRY.matchEntire(content.removeSuffix("!"))?.let {
                        dependencies += it.groupValues[1].removeSuffix("!") to it.groupValues[2].ifEmpty { null }
                    }
                } else if (section == "RUBY VERSION") {
                    // `ruby 3.2.2p53` becomes 3.2.2, since everything from p plus digits is cut.
                    ruby = PATCHLEVEL.replace(content.removePrefix("ruby "), "").trim().ifEmpty { null }
                } else if (section == "BUNDLED WITH") {
                    bundler = content
                }
            }
            current?.let { specs += it }
            // Only the first spec per name survives.
            return GemfileLock(specs.distinctBy { it.name }, dependencies, ruby, bundler)
        }
    }
}
