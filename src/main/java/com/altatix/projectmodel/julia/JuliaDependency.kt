/*
 * Immutable record of one dependency: name, nullable compat, line, test flag.
 */
package com.altatix.projectmodel.julia

data class JuliaDependency(
    val name: String,
    val compat: String?,
    val line: Int,
    val test: Boolean,
)
