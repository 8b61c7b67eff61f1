package com.altatix.projectmodel.go

/** Error-handling topology of one Go file. */
public data class GoErrorChainReport(
    val file: String,
    val sentinels: List<GoErrorSite>,
    val customTypes: List<GoErrorSite>,
    val wraps: List<GoErrorSite>,
    val checks: List<GoErrorSite>,
    val warnings: List<GoErrorSite>,
)
