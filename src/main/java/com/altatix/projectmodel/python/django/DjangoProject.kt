package com.altatix.projectmodel.python.django

/**
 * The whole read of a Django project. The settings-derived parts are optional
 * and null when they could not be determined.
 */
data class DjangoProject(
    /** Where the entry script lives. */
    val manage: String?,
    /** The `DJANGO_SETTINGS_MODULE` value, or null when unresolved. */
    val settings: DjangoSettingsModule?,
    /** The settings file, or null when unresolved. */
    val settingsFile: String?,
    val read: DjangoSettings?,
    val commands: List<DjangoCommand>,
    val notes: List<String>,
) {
    /**
     * Empty rather than null when the settings could not be read.
     */
    val apps: List<DjangoApp>
        get() = read?.apps ?: emptyList()

    /**
     * Only apps with a folder, in the order `apps` lists them.
     */
    val ownApps: List<DjangoApp>
        get() = apps.filter { it.own }
}
