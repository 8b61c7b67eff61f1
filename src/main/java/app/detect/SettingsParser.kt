/*
 * Reads a Django settings file, and every file it star-imports, as Python syntax trees, and works
 * out the final INSTALLED_APPS without running any of the code. readSettings creates one
 * SettingsCollector, which walks the statements in source order. Assignments, += and
 * append/insert/extend/remove calls update its shared bindings map of AppResult values, and a star
 * import is followed at the point where it appears, so statements that come later override earlier
 * ones. Apps inside if, try, with, for or while bodies are marked conditional. Each part that
 * cannot be read statically adds a location string, which readSettings turns into notes and uses
 * to mark the result incomplete.
 */
package app.detect

import com.altatix.projectmodel.python.django.DjangoApp
import com.altatix.projectmodel.python.django.DjangoSettings

// Resolves Django's INSTALLED_APPS from a project's settings file. The setting is just Python, so
// its apps are read as plain list literals rather than evaluated.
internal class SettingsParser(
    private val modules: ModulePathResolver,
    private val readFile: (String) -> String?
) {
    // Follows the chain of settings files, through star imports, from the given one.
    fun readSettings(path: String): DjangoSettings {
        // A fresh collector per call keeps bindings and visited files from leaking between
        // projects. It is an inner class, so it shares this parser's readFile and modules.
        val collector =
            SettingsCollector()
        // The root file starts unbranched. A star import met inside an if body passes branched =
        // true down, so every app in that imported file becomes conditional.
        collector.processFile(path, branched = false)

        // The binding that was there when the last file ended is the value that counts.
        val final = collector.bindings["INSTALLED_APPS"]
        // A binding that exists supplies its own warnings, and an empty list there makes the
        // result complete. If nothing could be read, the whole file is reported. Otherwise no
        // assignment was found in any file that was read.
        val warnings =
            when {
                final != null -> final.warnings
                // On a fresh collector this only happens when readFile returned null for the root
                // path. A file that was read but failed to parse still counts as visited and falls
                // to the next case.
                collector.visitedFiles.isEmpty() -> listOf("$path could not be read")
                // Names the files that were read.
                else ->
                    listOf("no INSTALLED_APPS is set in ${collector.visitedFiles.joinToString(
                    ", "
                )}")
            }
        // Duplicates keep their first occurrence, so ["a", "b", "a"] yields a, then b, with the
        // first entry's file, line and conditional flag.
        val apps = (final?.apps ?: emptyList()).distinctBy { it.entry }
        // Notes are made distinct so that two warnings at the same location produce a single note.
        return DjangoSettings(
            apps = apps,
            complete = warnings.isEmpty(),
            notes = warnings
                .distinct()
                .map { warning ->
                    "INSTALLED_APPS is not all written out as a list ($warning): apps added there" +
                        " are not known."
                },
            names = collector.assignedNames,
            files = collector.visitedFiles
        )
    }

    private class ParseContext(
        val filePath: String,
        val tree: SyntaxTree
    ) {
        fun describeLocation(node: SyntaxNode): String = "$filePath line ${node.line()}"
    }

    /**
     * Immutable: merge and removeApp return new instances. Concatenation keeps order, so appended
     * apps land after the existing ones.
     */
    private class AppResult(
        val apps: List<DjangoApp>,
        val warnings: List<String>
    ) {
        fun merge(other: AppResult): AppResult =
            AppResult(
                apps + other.apps,
                warnings + other.warnings
            )

        // A removal inside a branch may not happen, so the app is only marked there.
        fun removeApp(
            entry: String,
            branched: Boolean
        ): AppResult {
            // Only the first matching entry is affected. An entry that is not present leaves the
            // result unchanged and adds no warning.
            val index = apps.indexOfFirst { it.entry == entry }
            if (index < 0) return this
            // With apps [a, b], removing b inside an if gives [a, b marked conditional]. Outside
            // any branch it gives [a].
            val remaining =
                if (branched) {
                    apps.mapIndexed { i, app ->
                        if (i == index) app.copy(conditional = true) else app
                    }
                } else {
                    apps.filterIndexed { i, _ -> i != index }
                }
            return AppResult(remaining, warnings)
        }

        companion object {
            val EMPTY = AppResult(emptyList(), emptyList())
        }
    }

    // Walks the settings files and tracks the list bindings they build.
    private inner class SettingsCollector {
        /**
         * Maps a name to what it is known to hold, across every file visited, so names from a
         * star-imported module stay visible afterwards.
         */
        val bindings = HashMap<String, AppResult>()
        /**
         * Every plain name assigned, in first-seen order, even when its value is unreadable. It is
         * passed on as DjangoSettings.names.
         */
        val assignedNames = LinkedHashSet<String>()
        /**
         * Serves as both the cycle guard and the 16-file limit, and is also the list of files
         * reported back.
         */
        val visitedFiles = ArrayList<String>()

        fun processFile(
            filePath: String,
            branched: Boolean
        ) {
            // Guards against import cycles and overly long chains of settings files.
            if (filePath in visitedFiles || visitedFiles.size >= 16) return
            // An unreadable file is not marked visited, so the same path met again is simply
            // retried.
            val source = readFile(filePath) ?: return
            // Marked before parsing, so a file with a syntax-tree failure is still named in the
            // "no INSTALLED_APPS" warning.
            visitedFiles.add(filePath)
            // Parse exceptions are swallowed, and that file then contributes nothing.
            val tree = runCatching { SyntaxParser.parse("python", source) }.getOrNull() ?: return
            processStatements(ParseContext(filePath, tree), tree.root().children(), branched)
        }

        private fun processStatements(
            context: ParseContext,
            statements: List<SyntaxNode>,
            branched: Boolean
        ) {
            for (statement in statements) {
                // Other statement types, such as def and class, are skipped, so assignments inside
                // function bodies are never read.
                when (statement.type()) {
                    "expression_statement" ->
                        statement.children().forEach {
                            processStatement(
                                context,
                                it,
                                branched
                            )
                        }
                    "assignment", "augmented_assignment", "call" ->
                        processStatement(
                            context,
                            statement,
                            branched
                        )
                    "import_from_statement" ->
                        // A star import brings in the imported module's settings, so that file is
                        // read in place.
                        if (statement.findChild("wildcard_import") != null) {
                            resolveModuleName(context, statement)?.let {
                                processFile(
                                    it,
                                    branched
                                )
                            }
                        }
                    in compoundStatementTypes ->
                        collectBlocks(statement).forEach {
                            // Nested compound statements recurse here too, and every block below
                            // them stays branched.
                            processStatements(
                                context,
                                it.children(),
                                branched = true
                            )
                        }
                }
            }
        }

        private fun processStatement(
            context: ParseContext,
            statement: SyntaxNode,
            branched: Boolean
        ) {
            val tree = context.tree
            when (statement.type()) {
                "assignment" -> {
                    val left = statement.field("left") ?: return
                    // Tuple, subscript or attribute targets are ignored, and any existing binding
                    // for them is left as it was.
                    if (left.type() != "identifier") return
                    val name = tree.text(left) ?: return
                    assignedNames.add(name)
                    val right = statement.field("right") ?: return
                    val evaluated = evaluateApps(context, right, branched)
                    when {
                        // A name whose value is unreadable is dropped, unless it is
                        // INSTALLED_APPS. A later use of it then reads as unknown rather than
                        // giving stale apps.
                        evaluated != null -> bindings[name] = evaluated
                        // Replacing the binding discards any apps gathered earlier, so the result
                        // becomes empty and incomplete.
                        name == "INSTALLED_APPS" -> {
                            // An INSTALLED_APPS value that cannot be read is kept as unknown.
                            bindings[name] = AppResult(
                                emptyList(),
                                listOf(context.describeLocation(
                                    right
                                ))
                            )
                        }
                        else -> bindings.remove(name)
                    }
                }
                "augmented_assignment" -> {
                    val left = statement.field("left") ?: return
                    // The node is kept, not its text, because textBetween needs both nodes to read
                    // the operator.
                    val name = left.takeIf { it.type() == "identifier" } ?: return
                    val right = statement.field("right") ?: return
                    // Only list concatenation counts. Operators such as -= or |= leave the binding
                    // untouched.
                    if (SyntaxNodeReader.textBetween(tree, name, right) != "+=") return
                    val key = tree.text(name)
                    val incoming =
                        evaluateApps(context, right, branched)
                            ?: AppResult(
                                emptyList(),
                                listOf(context.describeLocation(right))
                            )
                    // INSTALLED_APPS += ["x"] with no earlier value gives [x] plus a warning at
                    // the name, because earlier contents are unknown.
                    val existing =
                        bindings[key]
                            ?: AppResult(
                                emptyList(),
                                listOf(context.describeLocation(name))
                            )
                    bindings[key] = existing.merge(incoming)
                }
                "call" -> {
                    val function = statement.field("function") ?: return
                    if (function.type() != "attribute") return
                    val target = function.field("object") ?: return
                    if (target.type() != "identifier") return
                    val name = tree.text(target) ?: return
                    // Calls on names with no list binding, for example logger.info(...), are
                    // ignored here.
                    val existing = bindings[name] ?: return
                    val arguments =
                        statement.field("arguments")?.let { SyntaxNodeReader.nonExtraChildren(it) }
                            ?: emptyList()
                    val method =
                        function.field("attribute")?.let { tree.text(it) }
                    // remove needs exactly one string literal argument. Any other form is ignored
                    // without a warning.
                    if (method == "remove") {
                        val removed =
                            SyntaxNodeReader.stringValue(
                                tree,
                                arguments.singleOrNull()
                            ) ?: return
                        bindings[name] = existing.removeApp(removed, branched)
                        return
                    }
                    // insert's index comes first, so the last argument is the entry, and the app
                    // always goes at the end. extend needs one argument readable as a list. Any
                    // other method returns, leaving the binding as it was.
                    val incoming =
                        when (method) {
                            "append", "insert" ->
                                arguments.lastOrNull()?.let {
                                    appResultOf(
                                        context,
                                        it,
                                        branched
                                    )
                                }
                            "extend" -> arguments.singleOrNull()?.let {
                                evaluateApps(context, it, branched)
                            }
                            else -> return
                        } ?: AppResult(emptyList(), listOf(context.describeLocation(statement)))
                    // An unreadable argument still leaves the existing apps in place and adds a
                    // warning at the call.
                    bindings[name] = existing.merge(incoming)
                }
            }
        }

        // The apps a list-valued expression amounts to, or null if it is not an expression this
        // can read.
        private fun evaluateApps(
            context: ParseContext,
            expression: SyntaxNode,
            branched: Boolean
        ): AppResult? {
            val tree = context.tree
            return when (expression.type()) {
                "identifier" -> bindings[tree.text(expression)]
                "list", "tuple" -> {
                    // One dynamic entry does not discount the ones found statically.
                    (SyntaxNodeReader.nonExtraChildren(expression))
                        .fold(AppResult.EMPTY) { acc, item ->
                            val result =
                                if (item.type() == "list_splat") {
                                    // A splat is resolved only when it is a bare name with a
                                    // binding. Anything else becomes a warning at that item.
                                    item.firstNamedChild()
                                        ?.takeIf { it.type() == "identifier" }
                                        ?.let {
                                            bindings[tree.text(it)]
                                        }
                                } else {
                                    appResultOf(
                                        context,
                                        item,
                                        branched
                                    )
                                }
                            // ["a", f(), "b"] folds to apps a and b plus one warning at f()'s
                            // location.
                            acc.merge(
                                result
                                    ?: AppResult(
                                        emptyList(),
                                        listOf(context.describeLocation(item))
                                    )
                            )
                        }
                }
                "binary_operator" -> {
                    // Only + concatenation is read. Any other operator gives null.
                    val left = expression.field("left")
                    val right = expression.field("right")
                    if (left == null ||
                        right == null ||
                        SyntaxNodeReader.textBetween(
                            tree,
                            left,
                            right
                        ) != "+"
                    ) {
                        return null
                    }
                    val leftApps = evaluateApps(context, left, branched)
                    val rightApps = evaluateApps(context, right, branched)
                    // When both sides are unknown, null lets the caller decide what to do. When
                    // one side is known, BASE + ["x"] with BASE unbound gives [x] plus a warning
                    // at BASE.
                    if (leftApps == null && rightApps == null) {
                        null
                    } else {
                        (leftApps
                            ?: AppResult(emptyList(), listOf(context.describeLocation(left))))
                            .merge(
                                rightApps
                                    ?: AppResult(
                                        emptyList(),
                                        listOf(context.describeLocation(right))
                                    )
                            )
                    }
                }
                "parenthesized_expression" -> {
                    // Parentheses are unwrapped, and the inner expression is read by the same
                    // rules.
                    val inner = expression.firstNamedChild() ?: return null
                    evaluateApps(
                        context,
                        inner,
                        branched
                    )
                }
                else -> null
            }
        }

        // A single string entry, read as one app.
        private fun appResultOf(
            context: ParseContext,
            expression: SyntaxNode,
            branched: Boolean
        ): AppResult? {
            // A non-string entry gives null, so the list fold records a warning for it instead.
            val entry = SyntaxNodeReader.stringValue(context.tree, expression) ?: return null
            return AppResult(
                listOf(
                    DjangoApp(
                        entry = entry, file = context.filePath, line = expression.line(),
                        conditional = branched
                    )
                ),
                emptyList()
            )
        }

        private fun resolveModuleName(
            context: ParseContext,
            statement: SyntaxNode
        ): String? {
            val name = statement.field("module_name") ?: return null
            // Whitespace is stripped so that the dotted module path is passed to the resolver as
            // one token.
            val text = context.tree.text(name).filterNot { it.isWhitespace() }
            return if (name.type() != "relative_import") {
                modules.resolveModule(text)
            } else {
                // The leading dots give the relative level. "..base" gives dots = 2 and name
                // "base", resolved against the current file's path.
                val dots = text.takeWhile { it == '.' }.length
                modules.resolveRelativeImport(
                    context.filePath,
                    dots,
                    text.drop(dots)
                )
            }
        }
    }

    /**
     * def and class are left out of compoundStatementTypes, which is another reason function and
     * class bodies are not read.
     */
    private companion object {
        // Compound statements whose bodies are read; what they assign counts as branched.
        val compoundStatementTypes =
            setOf(
                "if_statement",
                "try_statement",
                "with_statement",
                "for_statement",
                "while_statement"
            )

        // The blocks of a compound statement, including those of its clauses.
        fun collectBlocks(node: SyntaxNode): List<SyntaxNode> =
            node.children().flatMap { child ->
                when {
                    // Blocks are returned in source order. if/elif/else yields three blocks that
                    // are processed one after another, so the last branch's assignment wins.
                    child.type() == "block" -> listOf(child)
                    // Clauses such as elif, else, except and finally are searched recursively for
                    // their own blocks.
                    child.type().endsWith("_clause") -> collectBlocks(child)
                    else -> emptyList()
                }
            }
    }
}
