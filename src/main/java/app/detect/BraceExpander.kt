/*
 * Turns a tox env-list string into concrete env names. The text is split into top-level items, and
 * each item's brace groups are multiplied out from left to right, with numeric ranges unrolled.
 * Duplicates across items are removed, keeping first-seen order.
 */
package app.detect

/** Expands tox-style bracket factors: py3{10,11}-{a,b} → 4 envs. */
object BraceExpander
{
    fun expand(expression: String): List<String>
    {
        // For example, "py3{10,11}-{a,b}" is one item and yields py310-a, py310-b, py311-a and
        // py311-b.
        return expression.splitTopLevel()
            .flatMap(::expandBraces).distinct()
    }

    // Splits on commas and newlines outside braces, dropping '#' comments
    private fun String.splitTopLevel(): List<String>
    {
        val parts = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        // '#' comments are cut per line first, so a comma inside one splits nothing.
        for (character in lines().joinToString("\n") { it.substringBefore('#') })
        {
            // A stray '}' never takes depth below zero, so separators after it still split.
            if (character == '{') depth++
            if (character == '}' && depth > 0) depth--
            if ((character == ',' || character == '\n') && depth == 0)
            {
                parts += current.toString()
                current.clear()
            }
            else current.append(character)
        }
        parts += current.toString()
        // Empty parts are dropped.
        return parts.map { it.trim() }
            .filter(String::isNotEmpty)
    }

    private fun expandBraces(expression: String): List<String>
    {
        // Starting from one empty string makes the first group's alternatives the initial results.
        var results = listOf("")
        var rest = expression
        while (rest.isNotEmpty())
        {
            val open = rest.indexOf('{')
            // A group ends at the first '}' after its '{'. Text without a complete pair is
            // appended verbatim to every result.
            val close = if (open < 0) -1
            else rest.indexOf('}', open)
            if (open < 0 || close < 0)
            {
                results = results.map { it + rest }
                break
            }
            val expanded = rest.substring(open + 1, close)
                .expandRange()
            val prefix = rest.substring(0, open)
            // Each result so far is combined with each alternative, and the list is cut to 200
            // entries after every group.
            results = results.flatMap { base ->
                expanded.map { alternative ->
                    base + prefix + alternative
                }
            }.take(200)
            rest = rest.substring(close + 1)
        }
        // Blank results are dropped, such as from an item that is only "{}".
        return results.filter(String::isNotBlank)
    }

    // tox ranges: {1-3} → 1,2,3
    private fun String.expandRange(): List<String>
    {
        return split(',').map { it.trim() }
            .flatMap { element ->
                val start = element.substringBefore('-').toIntOrNull()
                val end = element.substringAfter('-', "").toIntOrNull()
                // Without a '-' the end parses from an empty string to null, so "a" stays literal.
                // Descending pairs like "3-1" also stay literal, and a range yields at most 201
                // values.
                if (start != null && end != null && start <= end)
                    (start..minOf(end, start + 200)).map { "$it" }
                else listOf(element)
            }
    }
}
