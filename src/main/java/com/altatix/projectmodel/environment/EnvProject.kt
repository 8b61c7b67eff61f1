package com.altatix.projectmodel.environment

/**
 * A project of the environment, identified by its id and kind, with the directory and manifest
 * it was found at.
 */
public data class EnvProject(
    /** The project's identity. */
    val id: String,
    /** The kind of project. */
    val kind: String,
    /** The project's directory. */
    val dir: String,
    /** The project's manifest file. */
    val manifest: String,
)
