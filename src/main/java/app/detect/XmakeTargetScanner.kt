package app.detect

import com.altatix.projectmodel.nativebuild.XmakeTarget

/**
 * Reads xmake targets out of the Lua config by walking the `xmake.lua` files reachable from the
 * selected root over `includes(...)` and parsing `target(...)` definitions.
 *
 * The kind set by `set_kind(...)` sits in a *later* sibling call after `target(...)`, so each
 * target record is assembled across consecutive statements before it is emitted.
 *
 * Only targets visible at parse time are returned.
 */
object XmakeTargetScanner {

  /** `true` when no `xmake.lua` ancestor sits above [xmakePath]'s directory. */
  fun isOutermostProject(xmakePath: String, fileView: PathUtils): Boolean {
    val dir = PathUtils.parentDir(xmakePath)
    return fileView.ancestors(dir).drop(1).none { fileView.exists(PathUtils.join(it, "xmake.lua")) }
  }

  /** All distinct `xmake.lua` files reachable from [rootXmake] through `includes(...)`. */
  fun findIncludedFiles(rootXmake: String, fileView: PathUtils): List<String> =
      walkXmakeFiles(rootXmake, fileView).first

  /** All `target(...)` definitions reachable from [rootXmake], first occurrence of each name winning. */
  fun findTargets(rootXmake: String, fileView: PathUtils): List<XmakeTarget> {
    val seen = HashSet<String>()
    return walkXmakeFiles(rootXmake, fileView).second.filter { seen.add(it.name) }
  }

  private fun walkXmakeFiles(rootXmake: String, fileView: PathUtils): Pair<List<String>, List<XmakeTarget>> {
    val visited = LinkedHashSet<String>()
    val targets = ArrayList<XmakeTarget>()
    val queue = ArrayDeque<String>()
    queue.addLast(rootXmake)
    while (queue.isNotEmpty() && visited.size < MAX_XMAKE_FILES) {
      val current = queue.removeFirst()
      if (!visited.add(current)) continue
      val source = fileView.read(current) ?: continue
      val tree = runCatching { SyntaxParser.parse("lua", source) }.getOrNull() ?: continue
      val (found, includesIn) = parseXmakeFile(current, tree)
      targets += found
      // The root stays in `visited`, so a self-include terminates without being re-parsed.
      queue.addAll(includesIn.filter { it !in visited && fileView.exists(it) })
    }
    return visited.toList() to targets
  }

  /**
   * `target(...)` records in this file's function calls, plus the `xmake.lua` paths pulled in
   * through `includes(...)` and resolved to FileView-relative paths.
   */
  private fun parseXmakeFile(filePath: String, tree: SyntaxTree): Pair<List<XmakeTarget>, List<String>> {
    val fileDir = PathUtils.parentDir(filePath)
    val defined = ArrayList<XmakeTarget>()
    val includes = ArrayList<String>()
    var open: XmakeTarget? = null

    for (call in tree.rootNode().childSequence().filter(::isFunctionCall)) {
      val functionName = call.childByFieldName("name") ?: continue
      if (functionName.type() != "identifier") continue
      val name = tree.textOf(functionName) ?: continue
      val arguments = callArguments(call)

      when {
        name == "target" -> {
          open = flushTarget(open, defined)
          val targetName =
              arguments.firstOrNull()?.let { stringValue(tree, it) }?.takeIf {
                it.isNotBlank() && !it.startsWith("-")
              }
              // The optional second argument is { kind = "..." }, the in-call form of set_kind.
              val inArgKind =
                  arguments.getOrNull(1)
                      ?.takeIf { it.type() == "table_constructor" }
                      ?.let { readKindField(tree, it) }
          open = targetName?.let { XmakeTarget(it, inArgKind, filePath, call.startLine()) }
        }
        name == "set_kind" -> {
          open = open?.let { target ->
            target.copy(kind = arguments.firstOrNull()?.let { stringValue(tree, it) }?.takeUnless { '$' in it })
          }
        }
        name == "add_deps" -> {
          open = open?.let { target ->
            target.copy(deps = target.deps + arguments.mapNotNull { stringValue(tree, it) })
          }
        }
        name == "includes" -> {
          includes += arguments.mapNotNull { stringValue(tree, it) }.mapNotNull { resolveIncludePath(fileDir, it) }
        }
        // Any other top-level block closes the open target.
        name in TOP_LEVEL_KEYWORDS || name.endsWith("_end") -> open = flushTarget(open, defined)
      }
    }

    open = flushTarget(open, defined)
    return defined to includes
  }

  /**
   * `call`'s arguments holds an `arguments` wrapper around one or more arguments, or exactly one
   * when a string or table constructor stands alone with no parentheses.
   */
  private fun callArguments(call: SyntaxNode): List<SyntaxNode> {
    val arguments = call.childByFieldName("arguments") ?: return emptyList()
    return if (arguments.type() == "arguments")
        arguments.children().filter { it.isNamed() && !it.isExtra() }
    else listOf(arguments)
  }

  private fun stringValue(tree: SyntaxTree, expression: SyntaxNode): String? {
    if (expression.type() != "string") return null
    return buildString {
      for (fragment in expression.children())
        if (fragment.type() == "string_content") append(tree.textOf(fragment))
    }
  }

  /**
   * The literal `kind = "..."` field of a `{ kind = "..." }` table constructor, or null when it's
   * absent or carries a `$` substitution this level can't evaluate.
   */
  private fun readKindField(tree: SyntaxTree, table: SyntaxNode): String? {
    val field =
        table.children().filter { it.type() == "field" }.firstOrNull {
          it.childByFieldName("name")?.let { nameNode -> tree.textOf(nameNode) } == "kind"
        }
    return field?.childByFieldName("value")?.let { stringValue(tree, it) }?.takeUnless { '$' in it }
  }

  /**
   * A project-relative path for a literal `includes(...)` argument. Glob patterns, absolute
   * paths, and paths above the project root are dropped.
   */
  private fun resolveIncludePath(fileDir: String, include: String): String? {
    if (include.any { it == '*' }) return null
    if (include.isBlank()) return null
    if (include.startsWith("/")) return null
    val manifest = if (include.endsWith(".lua")) include else include.trimEnd('/') + "/xmake.lua"
    val segments = ArrayList<String>()
    for (segment in (if (fileDir.isEmpty()) manifest else "$fileDir/$manifest").split('/')) when (segment) {
      "", "." -> Unit
      ".." -> segments.removeLastOrNull() ?: return null
      else -> segments += segment
    }
    return segments.joinToString("/")
  }

  private fun flushTarget(open: XmakeTarget?, defined: MutableList<XmakeTarget>): XmakeTarget? {
    if (open != null) defined += open
    return null
  }

  private fun isFunctionCall(node: SyntaxNode): Boolean = node.type() == "function_call"

  private val TOP_LEVEL_KEYWORDS = setOf("option", "rule", "toolchain", "package", "task")

  private const val MAX_XMAKE_FILES = 256
}
