/*
 * Finds Go error-handling patterns in one source text and returns them as a GoErrorChainReport
 * with five lists: sentinel errors, custom error types, wrapping calls, errors.Is/errors.As
 * checks, and fmt.Errorf calls that format an error without %w. buildChainReport parses the text
 * once, then walks the tree in separate passes: var specs, two passes over top-level method
 * declarations, and one pass over call expressions. All matching compares node text and type names
 * as written.
 */
package app.detect

import com.altatix.projectmodel.go.GoErrorChainReport
import com.altatix.projectmodel.go.GoErrorSite

object GoErrorChainAnalyzer {
    fun buildChainReport(path: String, source: String): GoErrorChainReport {
        // runCatching turns a parser exception into null, so an unparsable file gives a report
        // with the path and five empty lists instead of failing.
        val tree = runCatching { SyntaxParser.parse("go", source) }.getOrNull()
            ?: return GoErrorChainReport(path, emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        val sentinels = mutableListOf<GoErrorSite>()
        val customTypes = mutableListOf<GoErrorSite>()
        val wraps = mutableListOf<GoErrorSite>()
        val checks = mutableListOf<GoErrorSite>()
        val droppedWraps = mutableListOf<GoErrorSite>()

        // Collect sentinel errors: var declarations whose value calls errors.New(...) or fmt.Errorf(...)
        tree.root().descendants()
            .filter { it.isVarSpec() }
            .forEach { node ->
                val name = node.field("name")?.let(tree::text) ?: return@forEach
                val value = tree.text(node.field("value") ?: return@forEach)
                // This is a substring test on the whole value text, so a value like
                // wrap(errors.New("x")) also counts, and the stored detail is the trimmed full
                // value.
                if (value.contains("errors.New(") || value.contains("fmt.Errorf(")) {
                    sentinels.add(GoErrorSite("sentinel", node.startLine(), name, value.trim()))
                }
            }

        // Collect custom error types, bucketing by whether the same type also has Unwrap.
        val unwrapTypes = mutableSetOf<String>()
        // Only direct children of the root are scanned. This pass must finish before the Error
        // pass reads unwrapTypes, so a type is tagged even when its Unwrap is declared after its
        // Error.
        tree.root().children()
            .filter { it.type() == "method_declaration" }
            .forEach { node ->
                val methodName = node.field("name")?.let(tree::text) ?: return@forEach
                // The first type_identifier under the receiver is taken, so (e *MyErr) and (e
                // MyErr) both give MyErr.
                val receiver = node.field("receiver")
                    ?.descendants()
                    ?.firstOrNull { it.type() == "type_identifier" }
                    ?.let(tree::text) ?: return@forEach
                if (methodName == "Unwrap") {
                    unwrapTypes.add(receiver)
                }
            }
        tree.root().children()
            .filter { it.type() == "method_declaration" }
            .forEach { node ->
                val methodName = node.field("name")?.let(tree::text)
                if (methodName != "Error") return@forEach
                val result = node.field("result")?.let(tree::text)?.trim()
                // An Error method with no result, or with a result other than exactly string after
                // trimming, is not counted.
                if (result != "string") return@forEach
                val receiver = node.field("receiver")
                    ?.descendants()
                    ?.firstOrNull { it.type() == "type_identifier" }
                    ?.let(tree::text) ?: return@forEach
                val reason = if (receiver in unwrapTypes) "implements error + Unwrap()" else "implements error"
                customTypes.add(GoErrorSite("custom_type", node.startLine(), receiver, reason))
            }

        // Classify package-qualified calls: wrapping, checks and wraps that lose the error chain.
        tree.root().descendants()
            .filter { it.isCallExpression() }
            .forEach { node ->
                val function = node.field("function") ?: return@forEach
                // Only calls of the form pkg.Func are classified, and the pkg text is compared
                // literally, so a package imported under another name does not match.
                if (function.type() != "selector_expression") return@forEach
                val pkg = function.field("operand")?.let(tree::text) ?: return@forEach
                val field = function.field("field")?.let(tree::text) ?: return@forEach
                // Keeping named, non-missing children drops the parentheses and commas from the
                // argument list.
                val args = node.field("arguments")?.children()?.filter { it.isNamed() && !it.isMissing() }.orEmpty()
                when ("$pkg.$field") {
                    "fmt.Errorf" -> {
                        // If the format is not a string literal, for example a named constant, the
                        // call is skipped entirely.
                        val format = args.firstOrNull()?.let { stringLiteralValue(it, tree) } ?: return@forEach
                        val operands = args.drop(1).map { nodeText(tree, it) }
                        when {
                            "%w" in format -> {
                                wraps.add(GoErrorSite("wrap", node.startLine(), "fmt.Errorf(%w)", format))
                            }
                            "%v" in format || "%s" in format -> {
                                // For example, in fmt.Errorf("load %s: %v", name, err) the
                                // operands are [name, err], so err is reported as the dropped
                                // operand.
                                val errorOperand = operands.firstOrNull { isErrorName(it) }
                                if (errorOperand != null) {
                                    droppedWraps.add(
                                        GoErrorSite(
                                            "dropped_wrap",
                                            node.startLine(),
                                            "fmt.Errorf",
                                            "Formats `$errorOperand` with %v/%s instead of %w — breaks errors.Is / errors.As upstream",
                                            true,
                                        )
                                    )
                                }
                            }
                        }
                    }
                    "errors.Join" -> {
                        wraps.add(GoErrorSite("wrap", node.startLine(), "errors.Join", args.joinToString(", ") { nodeText(tree, it) }))
                    }
                    "errors.Is" -> {
                        // The target is the second argument. If it is absent, orEmpty yields an
                        // empty string and no check is recorded.
                        val target = args.getOrNull(1)?.let { nodeText(tree, it) }.orEmpty()
                        if (target.isNotEmpty()) {
                            checks.add(GoErrorSite("check_is", node.startLine(), target, "errors.Is(..., $target)"))
                        }
                    }
                    "errors.As" -> {
                        val target = args.getOrNull(1)?.let { nodeText(tree, it) }.orEmpty()
                        if (target.isNotEmpty()) {
                            checks.add(GoErrorSite("check_as", node.startLine(), target, "errors.As(..., $target)"))
                        }
                    }
                }
            }

        return GoErrorChainReport(path, sentinels, customTypes, wraps, checks, droppedWraps)
    }

    private fun SyntaxNode.isVarSpec(): Boolean = type() == "var_spec"

    private fun SyntaxNode.isCallExpression(): Boolean = type() == "call_expression"

    /**
     * Any other node type, such as an identifier or a concatenation, gives null. Only the
     * surrounding delimiters are removed, and escapes stay as written.
     */
    private fun stringLiteralValue(node: SyntaxNode, tree: SyntaxTree): String? = when (node.type()) {
        "interpreted_string_literal" -> tree.text(node).removeSurrounding("\"")
        "raw_string_literal" -> tree.text(node).removeSurrounding("`")
        else -> null
    }

    private fun nodeText(tree: SyntaxTree, node: SyntaxNode): String = tree.text(node).trim()

    private fun isErrorName(name: String): Boolean {
        // Worked examples: "s.lastErr" becomes "lastErr", which ends with Err, so it is true.
        // "errCount" passes the err-plus-uppercase test. "error" and "errors" fail every test.
        val simple = name.substringAfterLast('.').removeSuffix("()")
        return simple == "err" ||
            simple.endsWith("Err") ||
            simple.endsWith("Error") ||
            (simple.startsWith("err") && simple.length > 3 && simple[3].isUpperCase())
    }
}
