package app.detect

import com.altatix.sourceparser.make.MakeTarget

/** Finds a directory's Makefile and reads its rules' targets over the make grammar. */
object MakeDetector {
    /** The names GNU make looks for, in the order it tries them. */
    val makefileNames = listOf("GNUmakefile", "makefile", "Makefile")

    /** The first Makefile in [dir], or null when it holds none. */
    fun findMakefile(dir: String, paths: PathUtils): String? =
        makefileNames.map { PathUtils.join(dir, it) }.firstOrNull { paths.exists(it) }

    /** Every target of every rule in the Makefile at [path], with the rule's recipe lines; empty when it cannot be read. */
    fun parseTargets(path: String, paths: PathUtils): List<MakeTarget> {
        val text = paths.read(path) ?: return emptyList()
        val tree = SyntaxParser.parse("make", text)
        return tree.root.descendants().filter { it.type == "rule" }.flatMap { rule ->
            val recipe = rule.findChild("recipe")?.children.orEmpty()
                .filter { it.type == "recipe_line" }
                .map { tree.text(it).trim() }
            rule.findChild("targets")?.children.orEmpty().map { MakeTarget(tree.text(it), recipe) }
        }.toList()
    }
}
