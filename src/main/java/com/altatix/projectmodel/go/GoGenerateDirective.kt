package com.altatix.projectmodel.go

import app.detect.GoSourceInfo
import app.detect.PathUtils

/** Parses `//go:generate` directive lines and, when possible, resolves generated output paths. */
data class GoGenerateDirective(
    val program: String,
    val output: String?,
    val from: String,
) {
    companion object {
        private const val PREFIX = "//go:generate "

        /** Output-path flags recognized in directive arguments. */
        private val OUTPUT_FLAGS = listOf(
            "-destination",
            "--destination",
            "-output",
            "--output",
            "-o",
        )

        /** Parses directives in [content], resolving output paths relative to the package directory of [file]. */
        fun parseDirectives(
            file: String,
            content: String,
        ): List<GoGenerateDirective> =
            parseDirectiveLines(file, GoSourceInfo.SourceParser.parse(content))

        /**
         * Parses directives from a [GoSourceInfo] snapshot, resolving output paths relative
         * to the directory of [file].
         */
        fun parseDirectiveLines(
            file: String,
            source: GoSourceInfo,
        ): List<GoGenerateDirective> {
            val base = PathUtils.parentDir(file)

            return source.comments
                .filter { it.startsWith(PREFIX) }
                .mapNotNull { line ->
                    val args = line
                        .removePrefix(PREFIX)
                        .trim()
                        .split(' ', '\t')
                        .filter { it.isNotEmpty() }

                    val program = args.firstOrNull() ?: return@mapNotNull null

                    GoGenerateDirective(
                        program = program,
                        output = findOutputPath(args, base),
                        from = base,
                    )
                }
        }

        /** Finds the output path flag in [args] and resolves it relative to [dir]. */
        private fun findOutputPath(
            args: List<String>,
            dir: String,
        ): String? {
            for ((i, arg) in args.withIndex()) {
                val flag = OUTPUT_FLAGS.firstOrNull { arg == it || arg.startsWith("$it=") } ?: continue
                val raw = if (arg == flag) args.getOrNull(i + 1) else arg.substringAfter('=')
                val value = raw?.trim('"', '\'') ?: continue

                val target =
                    if (value.endsWith(".go") || '$' in value.substringAfterLast('/')) {
                        PathUtils.parentDir(value)
                    } else {
                        value
                    }

                return normalizePath(if (dir.isEmpty()) target else "$dir/$target")
            }

            return null
        }

        /**
         * Normalizes [path] by cancelling `..` and dropping `.` segments.
         *
         * Returns null when `..` escapes the root or the result is empty.
         */
        private fun normalizePath(path: String): String? {
            val parts = ArrayDeque<String>()

            for (part in path.split('/')) {
                when (part) {
                    "", "." -> Unit
                    ".." -> if (parts.isEmpty()) return null else parts.removeLast()
                    else -> parts.addLast(part)
                }
            }

            val joined = parts.joinToString("/")

            return joined.ifEmpty { null }
        }
    }
}
