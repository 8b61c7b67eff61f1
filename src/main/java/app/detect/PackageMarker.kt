package app.detect

/**
 * Checks a project directory for a Python package marker.
 */
internal object PackageMarker {
    /**
     * [dir] is project-relative, `/`-separated, and `""` for the root.
     * [hasFile] tells whether a project-relative file exists.
     */
    fun lacksInitFile(dir: String, hasFile: (String) -> Boolean): Boolean =
        !hasFile(if (dir.isEmpty()) "__init__.py" else "$dir/__init__.py")
}
