package com.altatix.projectmodel.python.manager

data class PythonSync(
    val words: List<String> = emptyList(),
    val script: String? = null,
) {
    /**
     * A script takes precedence over words. Its non-blank lines chain, so "a\nb\n" gives "a && b".
     */
    val text: String
        get() = script?.lines()?.filter { it.isNotBlank() }?.joinToString(" && ") ?: words.joinToString(" ")
}
