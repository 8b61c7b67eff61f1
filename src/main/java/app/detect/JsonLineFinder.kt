/*
 * Finds the lines where a property path occurs in JSON text. It streams tokens through a mapper
 * that accepts Java comments and trailing commas. A stack of enclosing property names tracks
 * position. When a property name completes the path, its line is held until the next value token
 * arrives. It is then recorded with that value's text, or with null for objects, arrays and null.
 */
package app.detect

import tools.jackson.core.JsonToken
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.ObjectMapper
import tools.jackson.databind.json.JsonMapper

object JsonLineFinder {
    private val defaultMapper: JsonMapper = JsonMapper.builder()
        .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
        .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
        .build()

    val mapper: JsonMapper get() = defaultMapper

    fun findLine(text: String, path: List<String>, mapper: ObjectMapper = defaultMapper): Int? =
        findLines(text, path, mapper).firstOrNull()?.first

    fun findLines(text: String, path: List<String>, mapper: ObjectMapper = defaultMapper): List<Pair<Int, String?>> =
        runCatching {
            // A leading byte order mark is stripped before parsing.
            mapper.createParser(text.removePrefix("\uFEFF")).use { parser ->
                val matches = mutableListOf<Pair<Int, String?>>()
                val stack = ArrayDeque<String?>()
                var field: String? = null
                var pending: Int? = null
                while (true) {
                    when (parser.nextToken() ?: break) {
                        JsonToken.PROPERTY_NAME -> {
                            field = parser.currentName()
                            // Objects inside arrays push a null name, which filterNotNull skips,
                            // so path [a, b] also matches {"a":[{"b":1}]}.
                            if (stack.filterNotNull() + field == path) {
                                pending = parser.currentTokenLocation().lineNr
                            }
                        }
                        JsonToken.START_OBJECT, JsonToken.START_ARRAY -> {
                            pending?.let { matches.add(it to null) }
                            pending = null
                            stack.addLast(field)
                            field = null
                        }
                        JsonToken.END_OBJECT, JsonToken.END_ARRAY -> stack.removeLastOrNull()
                        JsonToken.VALUE_NULL -> {
                            pending?.let { matches.add(it to null) }
                            pending = null
                            field = null
                        }
                        else -> {
                            pending?.let { matches.add(it to parser.string) }
                            pending = null
                            field = null
                        }
                    }
                }
                matches
            }
        }.getOrDefault(emptyList())
}
