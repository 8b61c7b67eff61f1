package app.detect

/**
 * Stand-in parsers for the language ids that no registry serves a tree-sitter grammar for. Each gives
 * the same [SyntaxTree] and [SyntaxNode] shapes as a tree-sitter grammar would, as its callers read them.
 */
object StandInGrammars {
    val ids = setOf("gomod", "gowork", "gitignore", "dotenv", "ini", "htmldjango", "meson", "groovy")

    fun parse(language: String, text: String): SyntaxTree = when (language) {
        "gomod", "gowork" -> GoModGrammar.parse(text)
        "gitignore" -> LineGrammars.gitignore(text)
        "dotenv" -> LineGrammars.dotenv(text)
        "ini" -> LineGrammars.ini(text)
        "htmldjango" -> DjangoTemplateGrammar.parse(text)
        "meson" -> MesonGrammar.parse(text)
        "groovy" -> GroovyGrammar.parse(text)
        else -> throw IllegalArgumentException("no stand-in parser for $language")
    }
}

/**
 * A text being parsed by a stand-in: builds [SyntaxNode]s from char offsets, giving them UTF-8 byte
 * offsets and 1-based lines.
 */
internal class StandInText(val text: String) {
    private val byteAt = IntArray(text.length + 1)
    private val lineAt = IntArray(text.length + 1)

    init {
        var byte = 0
        var line = 1
        for (i in text.indices) {
            byteAt[i] = byte
            lineAt[i] = line
            val c = text[i].code
            // A surrogate pair counts its four bytes at the low half, so both halves share one offset;
            // a lone surrogate is encoded as '?'.
            byte += when {
                c < 0x80 -> 1
                c < 0x800 -> 2
                Character.isHighSurrogate(text[i]) -> if (i + 1 < text.length && Character.isLowSurrogate(text[i + 1])) 0 else 1
                Character.isLowSurrogate(text[i]) -> if (i > 0 && Character.isHighSurrogate(text[i - 1])) 4 else 1
                else -> 3
            }
            if (text[i] == '\n') line++
        }
        byteAt[text.length] = byte
        lineAt[text.length] = line
    }

    /** The lines as (start, end) char offsets, the line break left out. */
    val lines: List<Pair<Int, Int>> by lazy {
        val out = mutableListOf<Pair<Int, Int>>()
        var start = 0
        while (start <= text.length) {
            val nl = text.indexOf('\n', start).let { if (it < 0) text.length else it }
            out += start to (if (nl > start && text[nl - 1] == '\r') nl - 1 else nl)
            start = nl + 1
        }
        out
    }

    fun node(
        type: String, start: Int, end: Int, children: List<SyntaxNode> = emptyList(),
        field: String? = null, extra: Boolean = false,
    ) = SyntaxNode(type, true, byteAt[start], byteAt[end], lineAt[start], lineAt[end], field, children, extra)

    /** A node spanning [children], first to last. */
    fun wrap(type: String, children: List<SyntaxNode>, field: String? = null) =
        node(type, startOf(children.first()), endOf(children.last()), children, field)

    /** [node] again, under [field] in its parent. */
    fun withField(node: SyntaxNode, field: String) =
        node(node.type, startOf(node), endOf(node), node.allChildren, field, node.isExtra)

    fun startOf(node: SyntaxNode) = charAt(node.startByte)
    fun endOf(node: SyntaxNode) = charAt(node.endByte)

    private fun charAt(byte: Int): Int {
        var low = 0
        var high = text.length
        while (low < high) {
            val mid = (low + high) / 2
            if (byteAt[mid] < byte) low = mid + 1 else high = mid
        }
        return low
    }

    fun tree(type: String, children: List<SyntaxNode>) =
        SyntaxTree(text.toByteArray(Charsets.UTF_8), node(type, 0, text.length, children))
}
