/*
 * Holds one Rake task's name, optional description, line and file.
 */
package com.altatix.projectmodel.ruby

data class RakeTask(
    val name: String,
    val description: String?,
    val line: Int?,
    val file: String? = null,
)
