package com.altatix.projectmodel

/**
 * One workspace peer: a sibling build unit declared in a multi-project manifest.
 *
 * @property id Target id of the peer.
 * @property ecosystem Ecosystem name.
 * @property dir Repository-relative directory of the peer.
 * @property manifest Repository-relative path of the peer's build manifest.
 * @property members Repository-relative paths owned by this peer.
 */
data class Workspace(
    val id: String,
    val ecosystem: String,
    val dir: String,
    val manifest: String,
    val members: List<String>,
)
