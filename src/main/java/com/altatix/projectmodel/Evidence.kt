/*
 * Holds the basis for a decision: an optional file and line, plus a reason text.
 */
package com.altatix.projectmodel

data class Evidence(val file: String?, val line: Int?, val why: String)
