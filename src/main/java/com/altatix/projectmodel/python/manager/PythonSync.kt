package com.altatix.projectmodel.python.manager

data class PythonSync(
    val words: List<String> = emptyList(),
    val script: String? = null,
) {
    /**
     * A script takes precedence over words. Its lines chain, so "a\nb" gives "a && b".
     */
    val text: String
        get() = script?.lines()?.joinToString(" && ") ?: words.joinToString(" ")
}
