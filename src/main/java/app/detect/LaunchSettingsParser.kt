/*
 * Turns a launchSettings.json body into LaunchProfile entries for profiles whose commandName is
 * Project. Values come from the parsed tree and line numbers from JsonLineFinder scanning the same
 * text, and malformed JSON or a missing profiles object gives an empty list.
 */
package app.detect

import com.altatix.projectmodel.dotnet.LaunchProfile

/** Parser for launchSettings.json files. */
object LaunchSettingsParser {
    /** Parse a `launchSettings.json` text body and return all Project profiles. */
    fun parseLaunchProfiles(text: String): List<LaunchProfile> {
        // Dropping a leading BOM keeps parsing and line search aligned.
        val normalised = text.removePrefix("\uFEFF")
        val mapper = JsonLineFinder.mapper
        val root = runCatching { mapper.readTree(normalised) }.getOrNull() ?: return emptyList()
        val profilesNode = root.get("profiles")?.takeIf { it.isObject } ?: return emptyList()

        val profilesLine = JsonLineFinder
            .findLines(normalised, listOf("profiles"))
            .firstOrNull()
            ?.first

        val out = mutableListOf<LaunchProfile>()
        profilesNode.properties().forEach { (name, node) ->
            val commandName = node.get("commandName")?.takeIf { it.isString }?.asString()
            if (commandName != "Project") return@forEach
            // Uses the profiles line when the profile's own key is not found, and this may still
            // be null.
            val line = JsonLineFinder
                .findLine(normalised, listOf("profiles", name))
                ?: profilesLine
            // An empty URL string counts as absent.
            val appUrl = node.get("applicationUrl")
                ?.takeIf { it.isString }
                ?.asString()
                ?.takeIf { it.isNotEmpty() }
            out += LaunchProfile(name, appUrl, line)
        }
        return out
    }
}
