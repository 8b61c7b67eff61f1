package app.detect

import com.altatix.projectmodel.level.GradleLevelForm
import com.altatix.projectmodel.level.LevelSite

/**
 * Finds level sites in a Gradle build script: the syntax tree is flattened once to its leaves,
 * and candidates are tested against the leaves that follow them, by the rules of a
 * [GradleLevelForm].
 *
 * Leaves are bound to their assignments and calls by textual adjacency inside a supported
 * statement node, not by scoped name resolution.
 */
class BuildScriptScanner(fileName: String, source: String) {

  private val tree: SyntaxTree? =
    runCatching {
      // Scripts ending in .kts use the Kotlin grammar, and every other name falls back to Groovy.
      SyntaxParser.parse(if (fileName.endsWith(".kts")) "kotlin" else "groovy", source)
    }.getOrNull()

  /**
   * Leaves are kept in document order without missing nodes or operators, so index i - 1 is the
   * preceding token.
   */
  private val nodes: List<SyntaxNode> =
    tree?.root?.descendants()?.filter { it.children.isEmpty() && !it.isMissing && it.type != "operators" }
      ?.toList()
      ?: emptyList()

  /** Every level site [form] names; empty for a file that failed to parse. */
  fun findSites(form: GradleLevelForm): List<LevelSite> {
    val syntax = tree ?: return emptyList()
    // Each matching name leaf yields at most one site.
    return nodes.indices.mapNotNull { i ->
      val node = nodes[i]
      if (!node.type.endsWith("identifier") || syntax.text(node) !in form.names) return@mapNotNull null
      // Names that sit in no assignment, call or command statement are never sites.
      val statement = node.ancestors().firstOrNull { it.type in statementKinds }
        ?: return@mapNotNull null
      // The qualifier must be the previous leaf and sit inside this statement.
      if (form.after != null) {
        val previous = nodes.getOrNull(i - 1) ?: return@mapNotNull null
        if (previous.start < statement.start || syntax.text(previous) != form.after) return@mapNotNull null
      }
      // The value is the first later leaf in the same statement that is not an identifier named in
      // form.passes.
      nodes
        .drop(i + 1)
        .takeWhile { it.end <= statement.end } // the binder's own statement
        .firstOrNull { !(it.type.endsWith("identifier") && syntax.text(it) in form.passes) }
        ?.toSite(syntax)
    }
  }

  private fun SyntaxNode.toSite(syntax: SyntaxTree): LevelSite? {
    val text = syntax.text(this)
    return when {
      // string_content leaves already exclude the quotes, so their span is used as is.
      type in numberKinds || type == "string_content" ->
        LevelSite(start, end, text, line)
      type == "string" && text.length >= 2 && text.first() in quoteChars -> // the quotes are not part of the value
        LevelSite(start + 1, end - 1, text.substring(1, text.length - 1), line)
      // `JavaVersion.VERSION_21` and the like: the level is what follows the prefix.
      type.endsWith("identifier") ->
        versionPrefixes.firstOrNull { text.startsWith(it) }?.let { prefix ->
          LevelSite(start, end, text.removePrefix(prefix), line, prefix)
        }
      else -> null
    }
  }

  private companion object {
    private val statementKinds = setOf("assignment", "call_expression", "command", "end_command")
    private val numberKinds = setOf("integer_literal", "number", "real_literal")
    private val quoteChars = setOf('\'', '"')
    private val versionPrefixes = listOf("VERSION_", "JVM_", "KOTLIN_")
  }
}
