package com.altatix.projectmodel.machine

import java.nio.file.Files
import java.nio.file.Path

/**
 * Where the user's shell startup files set an environment variable.
 */
object ShellProfiles {
    /** The startup [file] ("~/.zshrc") and 1-based [line] that set a variable. */
    data class Place(val file: String, val line: Int)

    /** The startup files, in the order the shells read them. */
    private val files = listOf(
        ".zshenv", ".zprofile", ".zshrc", ".bash_profile", ".bashrc", ".profile", ".config/fish/config.fish",
    )

    /**
     * The place under [home] that sets [variable]: the first startup file that sets it, at the
     * last line there that does (a later line overrides an earlier one). Null when none does.
     */
    fun findPlace(home: Path, variable: String): Place? {
        val setter = Regex("^\\s*(?:(?:export|declare\\s+-x)\\s+${Regex.escape(variable)}=|${Regex.escape(variable)}=|set\\s+(?:-\\w+\\s+)*${Regex.escape(variable)}\\s)")
        return files.firstNotNullOfOrNull { name ->
            val lines = runCatching { Files.readAllLines(home.resolve(name)) }.getOrNull() ?: return@firstNotNullOfOrNull null
            val index = lines.indexOfLast { setter.containsMatchIn(it) }
            if (index < 0) null else Place("~/$name", index + 1)
        }
    }
}
