package com.altatix.projectmodel

import app.detect.DecisionMap

/**
 * One project: a manifest with the directory it lives in and the decisions made for it.
 */
data class Project(
    val id: String,
    val ecosystem: String,
    val dir: String,
    val manifest: String, // manifest file path
    val name: String,
    val workspace: String?, // owning workspace, or null
    val facts: DecisionMap,
    val builtBy: String? = null,
)
