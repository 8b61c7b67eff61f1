package com.altatix.projectmodel.ruby

import app.detect.RubyNodeReader
import app.detect.SyntaxNode
import app.detect.SyntaxParser

/**
 * The parsed view of a Ruby `Gemfile`.
 *
 * Backed by the node reader ([app.detect.RubyNodeReader]). Extracts declared
 * gems with their inline constraints and `group` membership, including gems nested in
 * `group`/`platforms`/`source` blocks.
 */
data class Gemfile(
    val gems: List<GemfileGem>,
    /** The `ruby "x.y.z"` directive as `version` → line, or null. */
    val ruby: Pair<String, Int>?,
    /** True when the Gemfile declares `gemspec`. */
    val gemspec: Boolean,
) {
    fun has(name: String): Boolean = gems.any { it.name == name }

    companion object {
        /** Gem source options that make a gem local rather than resolved from a registry. */
        private val LOCAL = setOf("path", "git", "github", "gitlab", "bitbucket")

        /**
         * A gem listed both at top level and under a test group stays as two entries, because
         * dedup keys on name plus groups and keeps the first.
         */
        fun parse(content: String): Gemfile {
            // Any parse failure yields an empty Gemfile instead of throwing.
            val tree = runCatching { SyntaxParser.parse("ruby", content) }.getOrNull()
                ?: return Gemfile(emptyList(), null, false)
            val reader = RubyNodeReader(tree)
            val gems = mutableListOf<GemfileGem>()
            val state = ParseState()

            // The walk starts from named, non-missing top-level nodes, with no groups and not
            // local.
            collect(
                reader, gems, state,
                tree.root().children.filter { it.isNamed && !it.isMissing },
                groups = emptyList(), local = false,
            )

            // De-duplicate the same gem in the same groups.
            return Gemfile(gems.distinctBy { it.name to it.groups }, state.ruby, state.gemspec)
        }

        private fun collect(
            reader: RubyNodeReader,
            gems: MutableList<GemfileGem>,
            state: ParseState,
            nodes: List<SyntaxNode>,
            groups: List<String>,
            local: Boolean,
        ) {
            for (node in nodes) {
                // Nodes that match no case here are still searched for conditional branches below.
                when (reader.methodName(node)) {
                    "gem" -> {
                        val args = reader.argumentNodes(node)
                        // A gem whose first argument has no string value is skipped.
                        val name = args.firstOrNull()?.let(reader::stringValue) ?: continue
                        val constraints = args.drop(1).mapNotNull(reader::stringValue)
                        val pairs = reader.pairsByKey(args)
                        val inlineGroups = listOf("group", "groups")
                            .flatMap { pairs[it]?.let(reader::stringList).orEmpty() }
                        // A gem is local if it sits inside a git/path/github block or carries any
                        // LOCAL option key.
                        val isLocal = local || pairs.keys.any { it in LOCAL }
                        gems += GemfileGem(
                            name, constraints, (groups + inlineGroups).distinct(), node.line, isLocal,
                        )
                    }
                    "group" -> {
                        // Nested groups accumulate, so a gem in group a inside group b gets both.
                        val gr = reader.argumentNodes(node).mapNotNull(reader::literalValue)
                        collect(reader, gems, state, reader.blockStatements(node), groups + gr, local)
                    }
                    "platforms", "source", "install_if", "platform" ->
                        collect(reader, gems, state, reader.blockStatements(node), groups, local)
                    "github", "git", "path" ->
                        collect(reader, gems, state, reader.blockStatements(node), groups, true)
                    "gemspec" -> state.gemspec = true
                    "ruby" -> reader.argumentNodes(node).firstOrNull()?.let(reader::stringValue)
                        ?.let { state.ruby = it to node.line }
                    else -> Unit
                }
                // Recurse into `if`/`unless` branches so a gem declared inside a conditional
                // is not missed.
                // The block form exposes `then`/`else`/`elsif` children; the modifier form
                // exposes the guarded statement as the `body` field.
                when (node.type) {
                    "if", "unless", "elsif" -> {
                        // Conditional branches keep the caller's groups and local flag.
                        for (child in node.children) when (child.type) {
                            "then", "else" -> collect(
                                reader, gems, state,
                                child.children.filter { it.isNamed && !it.isMissing }, groups, local,
                            )
                            // An `elsif` is walked like an `if`, with its own branches.
                            "elsif" -> collect(reader, gems, state, listOf(child), groups, local)
                            else -> Unit
                        }
                    }
                    "if_modifier", "unless_modifier" ->
                        node.field("body")?.let { collect(reader, gems, state, listOf(it), groups, local) }
                }
            }
        }
    }
}

/** Mutable scalars threaded through the recursive walk. */
private class ParseState {
    /**
     * Each `ruby` directive overwrites this, so the last one walked wins.
     */
    var ruby: Pair<String, Int>? = null
    var gemspec = false
}
