package com.altatix.projectmodel.nativebuild

/**
 * One build edge from a .ninja file: its output and the rule that produces it.
 */
data class NinjaTarget(val name: String, val rule: String) {

    /** Ninja's own rule name for phony edges. */
    val phony: Boolean get() = rule == PHONY

    /** File name of the output, normalized to forward slashes and lowercased for matching. */
    private val fileName: String get() = name.replace('\\', '/').substringAfterLast('/').lowercase()

    /** Bookkeeping output (object files, depfiles, precompiled headers) rather than something worth listing. */
    val intermediate: Boolean get() = fileName.substringAfterLast('.', "") in INTERMEDIATE

    /** A library output, recognized by its extension (including versioned `.so.` names). */
    val library: Boolean get() = LIBRARY.any { fileName.endsWith(it) } || fileName.contains(".so.")

    /** A linked output: not phony, not a library, and produced by a rule whose name mentions linking. */
    val linked: Boolean get() = !phony && !library && rule.lowercase().contains("link")

    /** A conventional check/run lifecycle task rather than a module produced or an artifact linked. */
    val task: Boolean get() = name in TASKS

    private companion object {
        const val PHONY = "phony"

        /**
         * Extensions without the dot; a name without a dot gives "" and never matches, while
         * ".ninja_deps" does.
         */
        val INTERMEDIATE = setOf("o", "obj", "d", "gch", "pch", "pcm", "ninja_deps")

        /**
         * Must stay lowercase and keep the dot, since endsWith runs on the lowercased file name.
         */
        val LIBRARY = listOf(".a", ".lib", ".so", ".dylib", ".dll", ".tbd")

        /**
         * Matched against the whole raw name, so "sub/test" or "Test" is not a task.
         */
        val TASKS = setOf("test", "tests", "check", "run", "unittest", "unittests", "bench", "benchmark")
    }
}
