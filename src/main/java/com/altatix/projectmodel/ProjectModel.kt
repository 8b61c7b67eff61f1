package com.altatix.projectmodel

/**
 * The full model for a set of watched roots.
 */
data class ProjectModel(
    val projects: List<Project>,
    val workspaces: List<Workspace>,
    val unowned: List<Unowned>,
    val watched: Set<String>,
) {
    /**
     * The first project wins when ids repeat, and an unknown id gives null.
     */
    fun project(id: String): Project? = projects.firstOrNull { it.id == id }
}
