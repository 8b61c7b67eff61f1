package com.altatix.projectmodel.go

/**
 * Position is line plus character; receiver stays null unless given.
 */
data class GoInterfaceSite(
    val name: String,
    val kind: String,
    val direction: String,
    val line: Int,
    val character: Int,
    val receiver: String? = null,
)
