/*
 * One trace frame naming module, package and function; file and line may be null.
 */
package com.altatix.projectmodel.go

data class GoVulnTraceFrame(
    val module: String,
    val pkg: String,
    val function: String,
    val file: String?,
    val line: Int?,
)
