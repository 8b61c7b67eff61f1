package com.altatix.projectmodel.nativebuild

import java.nio.file.Path

/**
 * One Meson target: its name, id, type and spec, plus the executable it produces and the file that
 * defines it, when known.
 */
data class MesonTarget(
    val name: String,
    val id: String,
    val type: String,
    val spec: String,
    val executable: Path?,
    val file: String?,
)
