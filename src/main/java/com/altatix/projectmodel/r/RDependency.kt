package com.altatix.projectmodel.r

/**
 * A dependency parsed out of a DESCRIPTION field. [name] is the package name with any `(constraint)` removed;
 * [constraint] holds the raw version constraint inside the parens (e.g. `>= 1.3.0`), or null if none.
 */
data class RDependency(val name: String, val constraint: String?, val field: String, val line: Int) {
    companion object {
        /**
         * Parses one comma-free entry of a dependency field, e.g. `utils`, `MASS (>= 7.3)`, or `R (>= 4.5.0)`.
         * Returns null if no package name remains.
         */
        fun parseDependency(text: String, field: String, line: Int): RDependency? {
            // Without a '(' the whole trimmed text is the name, e.g. `utils` gives name `utils`
            // and constraint null.
            val name = text.substringBefore('(').trim()
            if (name.isEmpty()) return null
            // `MASS (>= 7.3)` gives constraint `>= 7.3`; empty parens give null.
            val constraint = text.substringAfter('(', missingDelimiterValue = "")
                .substringBefore(')')
                .trim()
                .ifEmpty { null }
            return RDependency(name, constraint, field, line)
        }
    }
}
