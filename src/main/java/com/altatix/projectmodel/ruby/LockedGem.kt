package com.altatix.projectmodel.ruby

/** One `spec` in Gemfile.lock; [local] marks specs from PATH/GIT sources. */
data class LockedGem(
    val name: String,
    val version: String?,
    val dependencies: List<Pair<String, String?>>,
    val local: Boolean = false,
)
