package app.detect

import com.altatix.projectmodel.gradle.GradleScript

/**
 * Reads a Gradle build script into a [GradleScript]: the Groovy DSL through [GroovyScriptParser],
 * the Kotlin DSL (`.kts`) through [KotlinScriptParser]. Also holds the names both parsers match.
 */
object GradleScriptParser {
    /** Blocks whose body configures other projects. */
    val projectContainers = setOf("subprojects", "allprojects")

    /** Properties that name an application's main class. */
    val mainClassProperties = setOf("mainClass", "mainClassName")

    /** `tasks.X(...)` calls that declare a task. */
    val taskFactoryNames = setOf("register", "create")

    /** The grammar for [fileName]: "kotlin" for a `.kts` script, else "groovy". */
    fun languageOf(fileName: String): String = if (fileName.endsWith(".kts")) "kotlin" else "groovy"

    /** The model of an already parsed script; [kts] selects the Kotlin DSL reader. */
    fun buildScript(tree: SyntaxTree, kts: Boolean): GradleScript =
        if (kts) KotlinScriptParser(tree).parseScript() else GroovyScriptParser(tree).parse()

    /** The model of the script [text]; a script that fails to parse gives `parsed = false`. */
    fun parseScript(fileName: String, text: String): GradleScript =
        runCatching { buildScript(SyntaxParser.parse(languageOf(fileName), text), fileName.endsWith(".kts")) }
            .getOrElse { GradleScript(parsed = false) }
}
