package app.detect

import com.altatix.projectmodel.python.django.DjangoLayout

/**
 * Reads a Django settings module by walking its syntax tree: `ROOT_URLCONF`, the
 * `TEMPLATES` folders and `APP_DIRS`, and `STATICFILES_DIRS`, following star imports.
 */
class DjangoSettingsParser(
  private val resolver: ModulePathResolver,
  private val fileReader: (String) -> String?,
) {
  /**
   * What can be read is read even when something else cannot be, and everything that could
   * not says so in [DjangoLayout.notes].
   */
  fun parse(entry: String): DjangoLayout {
    // A fresh scanner per call keeps visited modules, constants and problems from carrying over
    // between parses.
    val scanner = SettingsScanner()
    scanner.scanModule(entry)
    // Distinct removes repeats from several modules setting the same folders, keeping first-seen
    // order. APP_DIRS never set counts as false.
    return DjangoLayout(
      rootUrlconf = scanner.rootUrlconf,
      templateDirs = scanner.templates.distinct(),
      appDirs = scanner.appDirs ?: false,
      staticDirs = scanner.staticDirs.distinct(),
      notes = scanner.problems.distinct(),
    )
  }

  /** Collects settings from one module and the modules it star-imports. */
  private inner class SettingsScanner {
    var rootUrlconf: String? = null
    var templates: List<String> = emptyList()
    var appDirs: Boolean? = null
    var staticDirs: List<String> = emptyList()
    val problems = ArrayList<String>()

    private val visited = HashSet<String>()

    /** Path constants assigned so far, by name, used to resolve later paths. */
    private val constants = HashMap<String, String>()

    fun scanModule(entry: String) {
      // Marking a module before reading it stops star-import cycles, so each is scanned at most
      // once.
      if (!visited.add(entry)) return
      // The module that brings the count to 17 is dropped unscanned, so at most 16 are read.
      if (visited.size > 16) return      // caps how many modules one scan follows
      // An unreadable or unparsable module ends silently here, with no entry in problems.
      val source = fileReader(entry) ?: return
      val tree = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: return
      scanStatements(entry, tree, tree.root().children())
    }

    /** Walks top-level statements, descending into `if`, `try` and `with` blocks. */
    private fun scanStatements(entry: String, tree: SyntaxTree, statements: List<SyntaxNode>) {
      for (statement in statements) {
        // Statements are handled in source order, so a later assignment replaces an earlier one.
        when (statement.type()) {
          "expression_statement", "assignment" -> {
            for (assignment in PythonSyntaxHelper.unwrapStatement(statement)
              .filter { it.type() == "assignment" }) {
              handleAssignment(entry, tree, assignment)
            }
          }
          "import_from_statement" -> {
            if (statement.childOfType("wildcard_import") != null) {
              // The imported module is scanned right away, so its settings and constants apply
              // before the statements after the import.
              resolveModule(entry, tree, statement)?.let(::scanModule)
            }
          }
          "try_statement", "if_statement", "with_statement" -> {
            // Every branch is scanned, so the last assignment in source order wins whichever
            // branch would run.
            for (child in collectBlocks(statement)) {
              scanStatements(entry, tree, child.children())
            }
          }
          else -> Unit
        }
      }
    }

    /** Resolves the module a `from ... import *` names to a file, relative imports included. */
    private fun resolveModule(entry: String, tree: SyntaxTree, statement: SyntaxNode): String? {
      val module = statement.field("module_name") ?: return null
      val dotted = tree.text(module)!!.filterNot(Char::isWhitespace)
      if (module.type() != "relative_import") return resolver.resolveModule(dotted)

      // Leading dots give the depth: `..base` is depth 2 with the name `base`.
      val depth = dotted.takeWhile { it == '.' }.length
      return resolver.resolveRelativeImport(entry, depth, dotted.drop(depth))
    }

    private fun handleAssignment(entry: String, tree: SyntaxTree, assignment: SyntaxNode) {
      val name = assignment.field("left") ?: return
      if (name.type() != "identifier") return      // a[k] = v, a.b = v
      val key = tree.text(name) ?: return
      val value = assignment.field("right") ?: return

      // A reassignment that no longer resolves removes the constant, so later paths do not use a
      // stale value.
      when (key) {
        "TEMPLATES" -> readTemplates(entry, tree, value)
        "ROOT_URLCONF" -> {
          val reference = SyntaxNodeReader.stringValue(tree, value)
          if (reference != null) {
            rootUrlconf = reference
          } else {
            problems.add(
              "ROOT_URLCONF in $entry line ${value.line()} is not a plain string."
            )
          }
        }
        "STATICFILES_DIRS" -> staticDirs = readDirList(entry, tree, value, "STATICFILES_DIRS")
        // Any other name is remembered as a path constant while it resolves to one.
        else -> PathExpressionResolver(entry, tree, constants).resolve(value).let { resolved ->
          if (resolved != null) constants[key] = resolved else constants.remove(key)
        }
      }
    }

    private fun readTemplates(entry: String, tree: SyntaxTree, value: SyntaxNode) {
      // Only dictionary literals directly in the value count; a TEMPLATES built by code is
      // reported instead.
      val backends = value.children().filter { it.type() == "dictionary" }
      if (backends.isEmpty()) {
        problems.add("TEMPLATES in $entry line ${value.line()} is not written as a list of settings.")
        return
      }
      val dirs = ArrayList<String>()
      // Stays null until some backend sets APP_DIRS; once any backend writes literal True it stays
      // true.
      var appDirs: Boolean? = null
      for (backend in backends) {
        for (clause in backend.children()
          .filter { it.type() == "pair" }) {
          // A key that is not a plain string reads as null and matches nothing.
          val key = SyntaxNodeReader.stringValue(tree, clause.field("key"))
          val item = clause.field("value") ?: continue
          when (key) {
            "DIRS" -> dirs.addAll(readDirList(entry, tree, item, "TEMPLATES DIRS"))
            "APP_DIRS" -> appDirs = appDirs == true || tree.text(item) == "True"
          }
        }
      }
      // Folders from every template backend are merged into one list.
      templates = dirs
      // Each TEMPLATES assignment replaces the earlier folders and APP_DIRS, even with none set.
      this.appDirs = appDirs
    }

    /**
     * Reads a list or tuple of folders; each folder that cannot be resolved is reported
     * and skipped, without discarding the others.
     */
    private fun readDirList(entry: String, tree: SyntaxTree, value: SyntaxNode, purpose: String): List<String> {
      if (value.type() != "list" && value.type() != "tuple") {
        problems.add("$purpose in $entry line ${value.line()} is not written as a list.")
        return emptyList()
      }
      val dirs = ArrayList<String>()
      // Commas and brackets are skipped, so only the entries are read.
      for (item in value.children().filterNot(SyntaxNode::isPunctuation)) {
        // STATICFILES_DIRS entries may be (prefix, dir) tuples; the folder is the last element.
        val folder = (if (item.type() == "tuple") item.children().lastOrNull { !it.isPunctuation() } else item)
          ?.let { PathExpressionResolver(entry, tree, constants).resolve(it) }
        // An empty tuple entry also lands here, since it has no last element.
        if (folder == null) {
          problems.add(
            "A folder of $purpose in $entry line ${item.line()} is made by code or outside the " +
              "project, so it is not searched here."
          )
        } else {
          dirs.add(folder)
        }
      }
      return dirs
    }
  }

  private companion object {
    /** The blocks of a compound statement, including those inside its clauses. */
    fun collectBlocks(anchor: SyntaxNode): List<SyntaxNode> {
      val blocks = ArrayList<SyntaxNode>()
      for (child in anchor.children()) {
        // Blocks inside clauses such as else and except sit one level down, so clauses are
        // searched recursively.
        if (child.type() == "block") blocks.add(child)
        else if (child.type().endsWith("_clause")) blocks.addAll(collectBlocks(child))
      }
      return blocks
    }
  }
}
