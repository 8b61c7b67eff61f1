package com.altatix.projectmodel.python.django

/**
 * One Django site: the directory it sits in and the project it describes.
 */
public data class DjangoSite(
    /** Directory of the site. */
    val dir: String,
    /** The project model. Its paths are relative to [dir]. */
    val project: DjangoProject,
    /** The site's layout, or null. */
    val layout: DjangoLayout?,
) {
    /** Joins a project-relative path with [dir]. */
    public fun path(relative: String): String =
        when {
            // An empty dir returns the relative path unchanged, and an empty relative path returns
            // dir with no trailing slash. For example, "site" and "app" give "site/app".
            dir.isEmpty() -> relative
            relative.isEmpty() -> dir
            else -> "$dir/$relative"
        }

    /** Folders of the project's own apps, joined with [dir]. */
    public val appFolders: List<String>
        get() =
            project.ownApps
                .mapNotNull { app -> app.folder }
                .distinct()
                .map { folder -> path(folder) }
}
