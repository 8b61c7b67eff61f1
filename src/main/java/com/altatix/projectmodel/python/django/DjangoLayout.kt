package com.altatix.projectmodel.python.django

/**
 * The app-agnostic rest of the project: how URLs are routed, where templates and
 * static files are looked up.
 */
data class DjangoLayout(
    /** The `ROOT_URLCONF` module path, or null when unknown. */
    val rootUrlconf: String?,
    /** Template directories. */
    val templateDirs: List<String>,
    /** Whether `APP_DIRS` is enabled. */
    val appDirs: Boolean,
    /** Static file directories. */
    val staticDirs: List<String>,
    val notes: List<String>,
)
