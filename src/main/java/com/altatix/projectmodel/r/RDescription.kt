package com.altatix.projectmodel.r

/**
 * Key fields from a package's `DESCRIPTION` file.
 *
 * - [name], [version], [title] — Package/Version/Title (null if missing).
 * - [dependencies] — entries from Depends/Imports/LinkingTo/Suggests, excluding the `R` pseudo-dependency.
 * - [r] / [rLine] — the constraint of the first `R` entry among those fields and the line it's on (null if absent).
 */
data class RDescription(
    val name: String?,
    val version: String?,
    val title: String?,
    val dependencies: List<RDependency>,
    val r: String?,
    val rLine: Int?,
) {
    companion object {
        val FIELDS = listOf("Depends", "Imports", "LinkingTo", "Suggests")

        /**
         * Parses [text] (a DESCRIPTION file). Field continuation lines are folded per DCF rules: a line
         * starting with whitespace continues the previous field. Comma-separated dependency lists that span
         * several continuation lines are parsed with their recorded line numbers.
         */
        fun parseDescription(text: String): RDescription {
            val fields = LinkedHashMap<String, MutableList<Pair<String, Int>>>()
            var current: MutableList<Pair<String, Int>>? = null
            var line = 0

            // The BOM is stripped so the first key is not read with it attached. Lines are
            // numbered from 1.
            text.removePrefix("\uFEFF").lineSequence().forEach { raw ->
                line++
                when {
                    // A blank line ends the current field, so later indented lines attach to
                    // nothing and are dropped.
                    raw.isBlank() -> current = null
                    // Comment lines are checked before continuation lines, so a `#` in column 0 is
                    // skipped even inside a field, while an indented `#` line is kept as a
                    // continuation.
                    raw.startsWith("#") -> Unit
                    // This cannot fail on an empty line because blank lines were handled above.
                    // Indented lines before any field are ignored.
                    raw.first().isWhitespace() -> current?.add(raw.trim() to line)
                    ':' in raw -> {
                        val key = raw.substringBefore(':').trim()
                        val value = raw.substringAfter(':').trim()
                        // A repeated key appends to the existing list instead of replacing it.
                        current = fields.getOrPut(key) { mutableListOf() }.also { it.add(value to line) }
                    }
                    else -> Unit
                }
            }

            val dependencies = FIELDS.flatMap { field ->
                splitNames(fields[field].orEmpty()).mapNotNull { RDependency.parseDependency(it.first, field, it.second) }
            }
            // The first R entry is taken in FIELDS order, so Depends wins over Imports.
            val rEntry = dependencies.firstOrNull { it.name == "R" }

            return RDescription(
                name = fields.joinField("Package"),
                version = fields.joinField("Version"),
                title = fields.joinField("Title"),
                dependencies = dependencies.filter { it.name != "R" },
                r = rEntry?.constraint,
                rLine = rEntry?.line,
            )
        }

        /**
         * Normalizes a (possibly multi-line) dependency field into comma-separated entries, each tagged with
         * the line it starts on. Entries are split on every comma; trimmed pieces of one entry are joined with a space.
         */
        private fun splitNames(pairs: List<Pair<String, Int>>): List<Pair<String, Int>> {
            val out = mutableListOf<Pair<String, Int>>()
            val cur = StringBuilder()
            var startLine: Int? = null
            fun flush() {
                val text = cur.toString().trim()
                startLine?.let { if (text.isNotEmpty()) out.add(text to it) }
                cur.clear()
                startLine = null
            }
            for ((value, line) in pairs) {
                value.split(',').forEachIndexed { index, part ->
                    val p = part.trim()
                    if (index > 0) flush() // each comma starts a new entry
                    if (p.isEmpty()) return@forEachIndexed
                    if (startLine == null) startLine = line
                    if (cur.isNotEmpty()) cur.append(' ')
                    cur.append(p)
                }
            }
            flush()
            return out
        }

        /**
         * Continuation lines are joined with spaces. Gives null when the key is absent or every
         * piece is empty.
         */
        private fun MutableMap<String, MutableList<Pair<String, Int>>>.joinField(key: String): String? =
            get(key)?.joinToString(" ") { it.first }?.trim()?.ifEmpty { null }
    }
}
