/*
 * One vulnerability finding for a module; its found and fixed versions may be null, and trace
 * holds call frames.
 */
package com.altatix.projectmodel.go

data class GoVulnFinding(
    val osvId: String,
    val summary: String,
    val aliases: List<String>,
    val module: String,
    val foundVersion: String?,
    val fixedVersion: String?,
    val reachability: String,
    val trace: List<GoVulnTraceFrame>,
)
