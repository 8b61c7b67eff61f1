package com.altatix.projectmodel.python.task

/**
 * One project task.
 */
data class PythonTask(
    val id: String,
    /** Display label. */
    val label: String,
    /** Command line of the task. */
    val command: List<String>,
    /** One-line description. */
    val detail: String,
    val needs: Map<String, String> = emptyMap(),
    val missing: String? = null,
    /** Per-task environment overrides. */
    val env: Map<String, String> = emptyMap(),
    /** The file this task is declared in, or null. */
    val file: String? = null,
    /** Line of [file] the task is declared on, or null. */
    val line: Int? = null,
)
