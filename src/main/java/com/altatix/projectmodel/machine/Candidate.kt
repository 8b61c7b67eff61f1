package com.altatix.projectmodel.machine

import com.altatix.projectmodel.version.Version
import java.nio.file.Path

/** A directory that may hold an install, the [source] it was found through, and a version if known. */
data class Candidate(
    val home: Path,
    val source: String,
    val version: Version? = null,
)
