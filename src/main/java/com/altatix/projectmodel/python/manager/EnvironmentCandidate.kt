/*
 * Holds a filesystem path together with a free-text explanation string.
 */
package com.altatix.projectmodel.python.manager

import java.nio.file.Path

data class EnvironmentCandidate(
    val path: Path,
    val why: String,
)
