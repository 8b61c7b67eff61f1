package com.altatix.projectmodel.level

import app.detect.JsonLineFinder
import tools.jackson.core.JsonParser
import tools.jackson.core.JsonToken

/** Reads the [target], the `extends` list and the object openings of a tsconfig.json file. */
class Tsconfig(text: String) {
    /** The location of the string value of compilerOptions.target, or null if there is none. */
    var target: LevelSite? = null
        private set

    /** The root `extends` config files, in order of definition, or empty if there are none. */
    var extendsList: List<String> = emptyList()
        private set

    /**
     * brace is the byte offset of the opening brace; first is the offset of the first property
     * name, or null while the object is empty.
     */
    data class Opening(
        val brace: Int,
        val braceLine: Int,
        val first: Int?,
        val firstLine: Int?,
    )

    /** The location where the root object opens. */
    var rootOpening: Opening? = null
        private set

    /** The location where the compilerOptions object opens. */
    var compilerOptionsOpening: Opening? = null
        private set

    init {
        // Parse errors are swallowed, so invalid JSON leaves the properties as set up to the
        // failing token.
        runCatching {
            val parser = JsonLineFinder.mapper.createParser(text.toByteArray())
            parser.use { parse(it) }
        }
    }

    private fun parse(parser: JsonParser) {
        // Holds the property name each open container was reached through, with null for the root
        // and for array elements; [null, "compilerOptions"] is inside compilerOptions.
        val path = mutableListOf<String?>()
        var name: String? = null
        // Loop:
        // - Maintain the current property name
        // - If the value is string, process it
        // - If the value is an object or array, push it
        // - If end is an object or array, pop it
        while (true) {
            when (val token = parser.nextToken()) {
                null -> break // End of parse

                JsonToken.PROPERTY_NAME -> {
                    name = parser.currentName()
                    val location = parser.currentTokenLocation()
                    when (path) {
                        listOf(null) -> {
                            // Only the first property of the object is recorded.
                            rootOpening = rootOpening?.let {
                                if (it.first == null) it.copy(first = location.byteOffset.toInt(), firstLine = location.lineNr) else it
                            }
                        }
                        listOf(null, "compilerOptions") -> {
                            compilerOptionsOpening = compilerOptionsOpening?.let {
                                if (it.first == null) it.copy(first = location.byteOffset.toInt(), firstLine = location.lineNr) else it
                            }
                        }
                    }
                }

                JsonToken.START_OBJECT,
                JsonToken.START_ARRAY,
                -> {
                    val location = parser.currentTokenLocation()
                    if (token == JsonToken.START_OBJECT && path.isEmpty()) {
                        rootOpening = Opening(brace = location.byteOffset.toInt(), braceLine = location.lineNr, first = null, firstLine = null)
                    }
                    // Only a compilerOptions object directly in the root counts.
                    if (token == JsonToken.START_OBJECT && path == listOf(null) && name == "compilerOptions") {
                        compilerOptionsOpening = Opening(brace = location.byteOffset.toInt(), braceLine = location.lineNr, first = null, firstLine = null)
                    }
                    path.add(name)
                    // Cleared so array elements are not taken as values of the array's property.
                    name = null
                }

                JsonToken.END_OBJECT,
                JsonToken.END_ARRAY,
                -> {
                    path.removeAt(path.lastIndex)
                }

                JsonToken.VALUE_STRING -> {
                    val location = parser.currentTokenLocation()
                    val valueString = parser.string
                    val pastValue = parser.currentLocation().byteOffset.toInt()
                    when {
                        path == listOf<String?>(null, "compilerOptions") && name == "target" -> {
                            // The +1 and -1 skip the quotes; with the opening quote at byte 30 and
                            // pastValue 35, the site covers 31 to 34, the value es5.
                            target = LevelSite(location.byteOffset.toInt() + 1, pastValue - 1, valueString, location.lineNr)
                        }
                        path == listOf<String?>(null) && name == "extends" -> {
                            // A string extends replaces the list, and array items are appended to
                            // it.
                            extendsList = listOf(valueString) // Single extends
                        }
                        path == listOf<String?>(null, "extends") -> {
                            extendsList += valueString // Multiple extends
                        }
                    }
                    name = null
                }

                else -> name = null
            }
        }
    }
}
