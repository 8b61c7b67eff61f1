package com.altatix.projectmodel.go

/** A `//go:embed` directive and the patterns it brings in. */
public data class GoEmbedMark(val line: Int, val patterns: List<String>)
