package com.altatix.projectmodel

/**
 * What a manifest declares: its [members] and the verbatim exclusion globs in [excludes].
 */
data class Claim(val members: List<String>, val excludes: List<String> = emptyList())
