package com.altatix.projectmodel.python.django

/**
 * One entry in `INSTALLED_APPS`. [own] == true means the entry has a [folder],
 * i.e. an app whose source is part of the project.
 */
data class DjangoApp(
    /** The entry as written. */
    val entry: String,
    /** Path of the file where the entry appears. */
    val file: String,
    /** Line of [entry] inside [file]. */
    val line: Int,
    /** True when the entry is flagged as conditional. */
    val conditional: Boolean = false,
    /** Folder of the app's own source, or null when it has none. */
    val folder: String? = null,
) {
    /** True when the app has its own [folder]. */
    val own: Boolean
        get() = folder != null
}
