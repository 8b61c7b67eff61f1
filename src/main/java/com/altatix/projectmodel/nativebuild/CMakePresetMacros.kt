package com.altatix.projectmodel.nativebuild

import java.io.File
import java.nio.file.Path

/**
 * Resolves `${…}` macros that may appear in CMake preset files.
 *
 * - Expands: `sourceDir`, `sourceParentDir`, `sourceDirName`, `presetName`, `generator`,
 *   `hostSystemName`, `fileDir`, `dollar`, `pathListSep`, `$env{…}`, `$penv{…}`.
 * - Left literal: `$vendor{…}`, any unknown `${name}` and any variable that has no value.
 */
data class CMakePresetMacros(
    /** `${sourceDir}`. */
    val source: Path,
    /** `${presetName}`. */
    val presetName: String?,
    /** `${generator}`. */
    val generator: String?,
    /** `${fileDir}` — directory of the Presets file being expanded. */
    val fileDir: Path,
    /** Read by `$env{…}`. */
    val environment: Map<String, String>,
    /** The parent environment, read by `$penv{…}`. */
    val parent: Map<String, String>,
) {

    /** Single pass, so a substituted value is not itself scanned. */
    fun expand(text: String): String {
        if ('$' !in text) return text
        return MACRO.replace(text) { match ->
            val kind = match.groupValues[1]
            val name = match.groupValues[2]
            val value = when (kind) {
                "vendor" -> null                       // `$vendor{}` stays literal.
                "env" -> environment[name]
                "penv" -> parent[name]
                else -> named(name)
            }
            value ?: match.value
        }
    }

    private fun named(name: String): String? = when (name) {
        "pathListSep" -> File.pathSeparator
        "sourceDir" -> source.toString()
        "sourceParentDir" -> source.parent?.toString()
        "dollar" -> "$"
        "hostSystemName" -> HOST
        "fileDir" -> fileDir.toString()
        "generator" -> generator
        "presetName" -> presetName
        "sourceDirName" -> source.fileName?.toString()
        else -> null
    }

    private companion object {
        // `[A-Za-z0-9_.+-]*` admits the empty name `${}`.
        val MACRO = Regex("""\$(env|penv|vendor)?\{([A-Za-z0-9_.+-]*)\}""")

        /** CMake's `hostSystemName` — "Linux" / "Darwin" / "Windows", else the raw `os.name`. */
        val HOST: String = System.getProperty("os.name").orEmpty().let { os ->
            when {
                os.startsWith("Mac") -> "Darwin"
                os.startsWith("Windows") -> "Windows"
                os.startsWith("Linux") -> "Linux"
                else -> os
            }
        }
    }
}
