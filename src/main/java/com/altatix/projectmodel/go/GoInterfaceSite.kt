package com.altatix.projectmodel.go

/**
 * Position is line plus column; receiverType stays null unless given.
 */
data class GoInterfaceSite(
    val name: String,
    val kind: String,
    val relation: String,
    val line: Int,
    val column: Int,
    val receiverType: String? = null,
)
