package com.altatix.projectmodel.go

/** One field of a struct, with its size, alignment, offset and the padding inserted before it. */
public data class GoFieldLayout(
    val name: String,
    val type: String,
    val size: Int,
    val align: Int,
    val offset: Int,
    val paddingBefore: Int,
)
