/*
 * Turns source text into a tree of SyntaxNode copies: SyntaxParser picks a grammar by language id,
 * parses with tree-sitter, copies every node with its byte offsets, 1-based lines and field names,
 * and then closes the native parser. SyntaxTree keeps the UTF-8 bytes and slices them by a node's
 * offsets to give its text. SyntaxNode links each child to its parent as it is built and answers
 * field, type and pre-order lookups; most of its members alias a few of these.
 */
package app.detect

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Parses source text into a [SyntaxTree]: tree-sitter grammars from Maven, the grammars compiled at
 * build time into the bundled `libgrammars.so`, and the stand-in parsers of stubs/ for the ids no
 * registry serves a grammar for.
 */
object SyntaxParser {
    private val bundled = mapOf<String, () -> TSLanguage>(
        "python" to { org.treesitter.TreeSitterPython() },
        "go" to { org.treesitter.TreeSitterGo() },
        "javascript" to { org.treesitter.TreeSitterJavascript() },
        "typescript" to { org.treesitter.TreeSitterTypescript() },
        "tsx" to { org.treesitter.TreeSitterTsx() },
        "bash" to { org.treesitter.TreeSitterBash() },
        "ruby" to { org.treesitter.TreeSitterRuby() },
        "scala" to { org.treesitter.TreeSitterScala() },
        "kotlin" to { org.treesitter.TreeSitterKotlin() },
        "cmake" to { org.treesitter.TreeSitterCmake() },
        "swift" to { org.treesitter.TreeSitterSwift() },
        "dockerfile" to { org.treesitter.TreeSitterDockerfile() },
    )
    /**
     * These ids load from the shared library by the symbol tree_sitter_ plus the id, for example
     * tree_sitter_make.
     */
    private val compiled = setOf("toml", "xml", "lua", "make", "starlark", "requirements")
    private val languages = HashMap<String, TSLanguage>()

    /**
     * The resource is copied once to a temporary file, deleted when the JVM exits, because
     * TSLanguage.load takes a file path. A missing resource makes every compiled id throw, and
     * lazy tries the copy again on the next access.
     */
    private val grammarLibrary: String by lazy {
        val input = SyntaxParser::class.java.getResourceAsStream("/native/libgrammars.so")
            ?: error("libgrammars.so is not on the classpath")
        val file = Files.createTempFile("grammars", ".so")
        file.toFile().deleteOnExit()
        input.use { Files.copy(it, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        file.toString()
    }

    /**
     * Synchronized guards the shared HashMap, so each id's grammar is made once. Bundled wins over
     * compiled, an id in neither throws IllegalArgumentException, and a failed load is not stored,
     * so the next call tries again.
     */
    @Synchronized
    fun language(id: String): TSLanguage = languages.getOrPut(id) {
        bundled[id]?.invoke()
            ?: if (id in compiled) TSLanguage.load(grammarLibrary, "tree_sitter_$id")
            else throw IllegalArgumentException("no grammar for $id")
    }

    /** Parse [text] as [language]; throws for a language it cannot load, a syntax error still gives a tree. */
    fun parse(language: String, text: String): SyntaxTree {
        // Ids that StandInGrammars.ids lists are answered by StandInGrammars.parse and never reach
        // tree-sitter or the grammar cache.
        if (language in StandInGrammars.ids) return StandInGrammars.parse(language, text)
        // The bytes are kept because node offsets count UTF-8 bytes, not characters: in the text
        // é=1 the = starts at byte 2, not 1.
        val bytes = text.toByteArray(Charsets.UTF_8)
        val parser = TSParser()
        try {
            parser.setLanguage(language(language))
            val tree = parser.parseString(null, text)
            return SyntaxTree(bytes, copy(tree.rootNode, null))
        } finally {
            // The parser is closed even when setLanguage throws; the returned tree was already
            // copied out.
            parser.close()
        }
    }

    fun parseScript(language: String, script: String): SyntaxTree = parse(language, script)

    private fun copy(node: TSNode, field: String?): SyntaxNode {
        // The field name of child i comes from its parent, so each copy carries the field it
        // fills; the recursion goes as deep as the tree.
        val children = (0 until node.childCount).map { copy(node.getChild(it), node.getFieldNameForChild(it)) }
        return SyntaxNode(
            node.type, node.isNamed, node.startByte, node.endByte, node.startPoint.row + 1, node.endPoint.row + 1,
            field, children, node.isExtra, node.isMissing, node.hasError(),
        )
    }
}

/** The language ids whose grammar does not load. */
object LanguageRegistry {
    /**
     * Parsing empty text forces the grammar to load, and any throw, such as one for an unknown id
     * or a missing grammar library, marks the id. Input order is kept.
     */
    fun unavailable(ids: List<String>): List<String> =
        ids.filter { runCatching { SyntaxParser.parse(it, "") }.isFailure }

    fun missingLanguages(ids: List<String>): List<String> = unavailable(ids)
}

/** A parsed text: its UTF-8 bytes and its root node. */
class SyntaxTree(val bytes: ByteArray, val root: SyntaxNode) {
    /**
     * Decodes the bytes from startByte up to endByte: a node spanning bytes 4 to 9 gives the five
     * bytes from 4 as text.
     */
    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
    fun textOf(node: SyntaxNode): String = text(node)
    fun nodeText(node: SyntaxNode): String = text(node)
    fun root(): SyntaxNode = root
    fun rootNode(): SyntaxNode = root
    val rootNode: SyntaxNode get() = root
    fun bytes(): ByteArray = bytes
    fun sourceBytes(): ByteArray = bytes
    fun toBytes(): ByteArray = bytes
    val source: ByteArray get() = bytes
    val hasError: Boolean get() = root.hasError
    fun hasErrors(): Boolean = root.hasError
}

/**
 * One node of a [SyntaxTree]: its type, byte offsets, 1-based lines, field name in its parent and
 * children. [children] are the named children; [allChildren] keeps the anonymous tokens too.
 */
class SyntaxNode(
    val type: String,
    val isNamed: Boolean,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    val fieldName: String? = null,
    val allChildren: List<SyntaxNode> = emptyList(),
    val isExtra: Boolean = false,
    val isMissing: Boolean = false,
    val hasError: Boolean = false,
) {
    /**
     * Set only by the enclosing node's init, so the root's parent stays null.
     */
    var parent: SyntaxNode? = null
        private set
    val children: List<SyntaxNode> = allChildren.filter { it.isNamed }

    init {
        allChildren.forEach { it.parent = this }
    }

    fun type() = type
    val kind get() = type
    fun kind() = type
    fun nodeType() = type
    val nodeType get() = type

    fun children() = children
    val childNodes get() = children

    /** The child in field [name], else the first named child of type [name]. */
    fun childByField(name: String): SyntaxNode? =
        allChildren.firstOrNull { it.fieldName == name } ?: findChild(name)
    /**
     * All these aliases share childByField: the field lookup scans allChildren, so an anonymous
     * token in a field is found, while the fallback by type sees only named children.
     */
    fun field(name: String) = childByField(name)
    fun childByFieldName(name: String) = childByField(name)
    fun fieldChild(name: String) = childByField(name)
    fun childByLabel(name: String) = childByField(name)
    fun child(name: String) = childByField(name)

    fun childrenByField(name: String): List<SyntaxNode> = allChildren.filter { it.fieldName == name }
    fun fieldChildren(name: String) = childrenByField(name)
    fun childrenByFieldName(name: String) = childrenByField(name)
    fun children(field: String) = childrenByField(field)
    fun childrenOf(field: String) = childrenByField(field)

    fun findChild(type: String): SyntaxNode? = children.firstOrNull { it.type == type }
    fun childOfType(type: String) = findChild(type)
    fun firstChildOfKind(type: String) = findChild(type)
    fun childByType(type: String) = findChild(type)
    fun firstChild(type: String) = findChild(type)
    operator fun get(type: String) = findChild(type)
    fun firstField(vararg names: String): SyntaxNode? = names.firstNotNullOfOrNull { childByField(it) }

    val firstChild: SyntaxNode? get() = children.firstOrNull()
    fun firstChild() = firstChild
    fun firstNamedChild() = firstChild
    fun namedChild() = firstChild

    /** The named descendants in pre-order, this node excluded. */
    fun descendants(): Sequence<SyntaxNode> = childSequence().drop(1)
    val descendants get() = descendants()

    /** This node and its named descendants, in pre-order. */
    fun childSequence(): Sequence<SyntaxNode> = sequence {
        // Pre-order means a node comes before its children and siblings go left to right;
        // anonymous nodes are never yielded, and the lazy sequence is rebuilt on each call.
        yield(this@SyntaxNode)
        for (child in children) yieldAll(child.childSequence())
    }
    fun allNodes() = childSequence()
    fun nodes() = childSequence()
    fun walk() = childSequence()

    fun findDescendant(type: String): SyntaxNode? = descendants().firstOrNull { it.type == type }
    fun firstDescendantOfType(type: String) = findDescendant(type)

    /** The enclosing nodes, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }
    fun parent() = parent

    fun fieldName() = fieldName

    @JvmName("isNamedFn") fun isNamed() = isNamed
    val isUnnamed get() = !isNamed
    @JvmName("isExtraFn") fun isExtra() = isExtra
    @JvmName("isMissingFn") fun isMissing() = isMissing
    /**
     * An anonymous token whose type starts with a letter, such as if, counts; ( does not.
     */
    fun isKeyword() = !isNamed && type.firstOrNull()?.isLetter() == true
    /**
     * An anonymous token with no letter or digit, such as ( or +=, counts.
     */
    fun isPunctuation() = !isNamed && type.none { it.isLetterOrDigit() }
    fun isComment() = type == "comment"
    fun hasValue() = isNamed && !isExtra
    val isEmpty get() = startByte == endByte

    /** The argument expressions of a call: the named children of its argument list. */
    fun arguments(): List<SyntaxNode> {
        // Looks for the call inside a call_suffix or func child, else takes this node. The
        // arguments field of this node is tried before that call's value_arguments or arg_block.
        val call = findChild("call_suffix") ?: findChild("func") ?: this
        val list = childByField("arguments") ?: call.findChild("value_arguments") ?: call.findChild("arg_block")
        // Each value_argument is replaced by its named children; with no list, a command node
        // gives its named children after the first.
        return list?.children?.flatMap { if (it.type == "value_argument") it.children else listOf(it) }
            ?: if (type == "command" || type == "end_command") children.drop(1) else emptyList() // groovy `f x`
    }

    fun startOffset() = startByte
    fun startByte() = startByte
    val startOffset get() = startByte
    val start get() = startByte
    fun endOffset() = endByte
    fun endByte() = endByte
    val endOffset get() = endByte
    val end get() = endByte

    fun line() = startLine
    val line get() = startLine
    fun startLine() = startLine
    fun lineNumber() = startLine
    fun position() = startLine
    val position get() = startLine
    val lineNo get() = startLine
    fun endLine() = endLine
}
