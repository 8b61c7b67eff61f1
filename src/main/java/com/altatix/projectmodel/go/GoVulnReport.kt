/*
 * Bundles findings with separate counts for reachable, imported and module-only results.
 */
package com.altatix.projectmodel.go

data class GoVulnReport(
    val reachableCount: Int,
    val importedCount: Int,
    val moduleOnlyCount: Int,
    val findings: List<GoVulnFinding>,
)
