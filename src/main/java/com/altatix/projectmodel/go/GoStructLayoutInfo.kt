/*
 * Records one Go struct's memory layout, with its wasted bytes, per-field layouts and a suggested
 * field order.
 */
package com.altatix.projectmodel.go

data class GoStructLayoutInfo(
    val name: String,
    val line: Int,
    val sizeBytes: Int,
    val alignBytes: Int,
    val optimalSizeBytes: Int,
    val wastedBytes: Int,
    val fields: List<GoFieldLayout>,
    val suggestedOrder: List<String>,
)
