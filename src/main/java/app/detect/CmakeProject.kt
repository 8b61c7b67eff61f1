/*
 * Parses the CMake source once, at construction, and keeps every normal_command node found under
 * the root. If the parse fails, the tree is null, and each query returns an empty list, false or
 * null. All queries share the private helpers: command names are compared in lowercase, and
 * argument text is taken from an unquoted argument or from the inner element of a quoted one.
 * Standard-level hits come back as LevelSite byte ranges with a start line, pointing at the value
 * in the source.
 */
package app.detect

import com.altatix.projectmodel.level.LevelSite

// Queries a parsed CMake listfile: where the C/C++ standard levels are set,
// which variables are set, which languages the project declares and where
// the project is declared.
class CmakeProject(source: String) {

    /**
     * Any Throwable raised by the parser becomes null, so a parse error does not fail
     * construction.
     */
    private val tree: SyntaxTree? =
        try {
            SyntaxParser.parse("cmake", source)
        } catch (_: Throwable) {
            null
        }
    /**
     * Commands are taken from every descendant of the root, not just its direct children.
     */
    private val commands: List<SyntaxNode> =
        tree?.rootNode()?.descendants()?.filter(::isNormalCommand)?.toList().orEmpty()

    fun findStandardSites(cxx: Boolean): List<LevelSite> {
        val tree = tree ?: return emptyList()
        // For example, with cxx true, set(CMAKE_CXX_STANDARD 17), CXX_STANDARD 17 and cxx_std_20
        // are the three matching forms.
        val legacy = if (cxx) "CMAKE_CXX_STANDARD" else "CMAKE_C_STANDARD"
        val property = if (cxx) "CXX_STANDARD" else "C_STANDARD"
        val feature = if (cxx) "cxx_std_" else "c_std_"
        val out = mutableListOf<LevelSite>()
        for (cmd in commands) {
            val args = arguments(cmd)
            when (commandName(cmd)) {
                "set" -> {
                    // set(CMAKE_CXX_STANDARD 17): the value is the second argument.
                    if (args.size >= 2 && argumentText(tree, args[0]) == legacy) {
                        makeSite(tree, args[1])?.let(out::add)
                    }
                }

                "set_property", "set_target_properties" ->
                    args.zipWithNext()
                        .filter { (key) -> argumentText(tree, key) == property }
                        .mapNotNullTo(out) { (_, value) -> makeSite(tree, value) }

                "target_compile_features" ->
                    args.mapNotNullTo(out) { arg ->
                        val text = argumentText(tree, arg)
                        val suffix = text.removePrefix(feature)
                        // removePrefix leaves text without the prefix unchanged, hence the
                        // startsWith test. A bare "cxx_std_" has an empty suffix and
                        // "cxx_std_latest" has non-digits, so both are rejected.
                        if (text.startsWith(feature) && suffix.isNotEmpty() && suffix.all(Char::isDigit)) {
                            // Fall back to the first leaf node when the argument has no text element.
                            val node = findArgument(arg)
                            ?: arg.descendants().first { it.children().isEmpty() }
                            // The byte range covers the whole argument including the prefix, while
                            // the value is only the digit suffix, and the prefix is passed along.
                            LevelSite(node.startByte(), node.endByte(), suffix, node.startLine(), feature)
                        } else {
                            null
                        }
                    }
            }
        }
        return out
    }

    // True when some set() command names the given variable as its first argument.
    fun hasSetVariable(name: String): Boolean {
        val tree = tree ?: return false
        return commands.any { cmd ->
            commandName(cmd) == "set" &&
                arguments(cmd).firstOrNull()?.let { argumentText(tree, it) } == name
        }
    }

    fun getLanguages(): Set<String>? {
        val tree = tree ?: return null
        // Only the first project() command is read.
        val cmd = commands.firstOrNull { commandName(it) == "project" } ?: return null
        val args =
            arguments(cmd)
                .map { argumentText(tree, it) }
                .drop(1) // project name

        val languages =
            if ("LANGUAGES" in args) {
                // project(foo VERSION 1.0 LANGUAGES C CXX) leaves VERSION, 1.0, LANGUAGES, C, CXX;
                // taking what follows LANGUAGES up to the next keyword gives C and CXX.
                args.dropWhile { it != "LANGUAGES" }.drop(1).takeWhile { it !in projectKeywords }
            } else {
                args.takeWhile { it !in projectKeywords }
            }

        return languages
            .map { it.uppercase() }
            .toSet()
            .ifEmpty { setOf("C", "CXX") }
    }

    // Line of the first project() command, or of cmake_minimum_required when
    // there is no project() command.
    fun findProjectLineEnd(bytes: ByteArray): Int? {
        val node = commands.firstOrNull { commandName(it) == "project" }
            ?: commands.firstOrNull { commandName(it) == "cmake_minimum_required" }
            ?: return null
        // Returns whatever TextLines.lineEnd gives for the command's end byte.
        return TextLines.lineEnd(bytes, node.endByte())
    }

    private fun isNormalCommand(node: SyntaxNode): Boolean =
        node.type() == "normal_command"

    /**
     * Lowercasing lets SET and set match; a missing tree or identifier gives an empty name.
     */
    private fun commandName(node: SyntaxNode): String =
        tree?.let { node.child("identifier")?.let { id -> it.text(id).lowercase() } }.orEmpty()

    private fun arguments(node: SyntaxNode): List<SyntaxNode> =
        node.child("argument_list")
            ?.children()
            ?.filter { it.type() == "argument" }
            .orEmpty()

    private fun argumentText(tree: SyntaxTree, argument: SyntaxNode): String =
        findArgument(argument)?.let(tree::text).orEmpty()

    /**
     * Other argument forms give null, so argumentText returns an empty string for them.
     */
    private fun findArgument(argument: SyntaxNode): SyntaxNode? =
        argument.child("unquoted_argument") ?: argument.child("quoted_argument")?.child("quoted_element")

    private fun makeSite(tree: SyntaxTree, value: SyntaxNode): LevelSite? {
        val arg = findArgument(value) ?: return null
        return LevelSite(arg.startByte(), arg.endByte(), tree.text(arg), arg.startLine())
    }

    companion object {
        /**
         * Any of these words ends the language list in getLanguages.
         */
        private val projectKeywords =
            setOf("VERSION", "DESCRIPTION", "HOMEPAGE_URL", "LANGUAGES")
    }
}
