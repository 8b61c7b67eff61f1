package app.detect

import com.altatix.projectmodel.level.LevelSite

/**
 * Reads the standard a language is built with out of a Makefile.
 *
 * The shape read is a flag variable whose value carries the GCC/Clang flag:
 *      `CXXFLAGS = -std=c++17 …`   `CXXFLAGS += -std=c++20`
 *      `CFLAGS = -std=c99 …`
 * Every `variable_assignment` named after the requested variable is walked, and each
 * `-std=` token in its value becomes a site.
 *
 * Nested Make variables (`CXXFLAGS = $(MY_FLAGS)`), other files and `$(shell …)`
 * substitutions are not resolved. We read literal assignments only.
 */
class MakeFlagParser(
    source: String,
) {
    // A Makefile that fails to parse has no tree and so yields no sites.
    private val tree: SyntaxTree? = runCatching { SyntaxParser.parse("make", source) }.getOrNull()

    /** Every literal standard in [variable]'s assignments, in file order; empty if none. */
    fun sitesFor(variable: String): List<LevelSite> {
        // A Makefile that failed to parse yields no sites for any variable.
        val t = tree ?: return emptyList()
        return t.root().nodes()
            .filter { isStandardAssignment(t, variable, it) }
            .flatMap { extractStandards(t, it) }
            .toList()
    }

    /** A `variable_assignment` whose name matches [variable]. */
    private fun isStandardAssignment(
        q: SyntaxTree,
        variable: String,
        node: SyntaxNode,
    ): Boolean {
        // Names must match exactly, so CXXFLAGS_DEBUG or a lowercase cxxflags is not read.
        if (node.kind != "variable_assignment") return false
        val name = node.child("name")?.let { q.textOf(it) } ?: return false
        return name == variable
    }

    /**
     * Accumulate every standard site in an assignment. Each `-std=` that starts a
     * whitespace-separated token yields one site spanning the standard after it, e.g.
     * `-std=c++17 -Wall` yields one site. The spans are byte offsets into the source.
     */
    private fun extractStandards(
        q: SyntaxTree,
        node: SyntaxNode,
    ): List<LevelSite> {
        val value = node.child("value") ?: return emptyList()
        val text = q.textOf(value)
        val hits = mutableListOf<LevelSite>()
        // Occurrences glued to earlier text, such as `X-std=c99`, are found here but dropped
        // below.
        indexOfAll(text, STD_FLAG).forEach { i ->
            val start = i + STD_FLAG.length
            // The standard runs to the next whitespace or to the value's end. In `-std=c++17
            // -Wall` it is `c++17`.
            val end = (start until text.length).firstOrNull { text[it].isWhitespace() } ?: text.length
            // A bare `-std=` with nothing after it gives no site.
            if (end <= start) return@forEach
            // The flag must start a token, not be glued to preceding text.
            if (i > 0 && !text[i - 1].isWhitespace()) return@forEach
            // Absolute byte offset = value's start + UTF-8 of chars 0..start. Counting
            // bytes in the prefix (not characters) keeps the span right when the value
            // holds multibyte text.
            val startByte = value.startByte + text.substring(0, start).toByteArray(Charsets.UTF_8).size
            // For the value `é -std=c99`, the prefix `é -std=` is 7 characters but 8 UTF-8 bytes,
            // so the site starts 8 bytes into the value.
            val spelling = text.substring(start, end)
            // The end also counts the spelling in bytes, so a multibyte spelling keeps the span
            // exact.
            val endByte = startByte + spelling.toByteArray(Charsets.UTF_8).size
            // Every site records the value node's line, even a flag on a continued line further
            // down.
            hits += LevelSite(startByte, endByte, spelling, value.line)
        }
        return hits
    }

    private companion object {
        // The compiler flag that carries the language standard.
        const val STD_FLAG = "-std="
    }

    /** Indices of every (non-overlapping) occurrence of [token] in [text]. */
    private fun indexOfAll(
        text: String,
        token: String,
    ): List<Int> {
        val out = mutableListOf<Int>()
        var from = 0
        while (true) {
            val i = text.indexOf(token, from)
            if (i < 0) return out
            out += i
            // Searching resumes after the whole token, so each match is counted once and the loop
            // always ends.
            from = i + token.length
        }
    }
}
