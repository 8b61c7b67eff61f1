package com.altatix.projectmodel

import app.detect.DecisionMap
import app.detect.PathUtils

/**
 * One manifest that was read, with its decoded declaration and the decisions made from it.
 * [claim] null = no declaration read here.
 */
data class ManifestRead(
    val manifest: String, // manifest file path
    val ecosystem: String,
    val name: String?, // project name; null = never declared
    val project: Boolean,
    val claim: Claim?, // null = no declaration read here
    val facts: DecisionMap = DecisionMap.empty(),
) {
    /**
     * Recomputed from manifest on every read rather than stored, so it is left out of equals,
     * hashCode and copy.
     */
    val dir: String get() = PathUtils.parentDir(manifest)
}
