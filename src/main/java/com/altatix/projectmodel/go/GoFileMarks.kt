package com.altatix.projectmodel.go

/** Per-file marks: generator provenance, generate directives, interface sites and embeds. */
public data class GoFileMarks(
    val generatedBy: String?,
    val generates: List<GoGenerateMark>,
    val interfaceSites: List<GoInterfaceSite>,
    val generatedSource: String? = null,
    /** `//go:embed` directives in the file. */
    val embeds: List<GoEmbedMark> = emptyList(),
)
