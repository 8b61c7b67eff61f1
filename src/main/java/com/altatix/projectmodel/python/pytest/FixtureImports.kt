package com.altatix.projectmodel.python.pytest

/**
 * The imports that bring fixtures in: whole [modules], individual [fixtures] by name, and names
 * found [elsewhere].
 */
data class FixtureImports(
    val modules: Set<String>,
    val fixtures: Set<String>,
    val elsewhere: Set<String>,
)
