package com.altatix.projectmodel.python.django

/**
 * Facts read from the Django settings.
 */
data class DjangoSettings(
    /** The installed apps. */
    val apps: List<DjangoApp>,
    /** Whether [apps] is known to be complete. */
    val complete: Boolean,
    val notes: List<String>,
    /** The names of the settings that are set; see [sets]. */
    val names: Set<String>,
    val files: List<String>,
) {
    /** Whether the setting [name] is set. */
    fun sets(name: String): Boolean = name in names

    /** Whether an installed app has the given [entry]. */
    fun installs(entry: String): Boolean =
        apps.any { it.entry == entry }
}
