package com.altatix.projectmodel.python

import app.detect.ClauseSpec
import app.detect.RequirementsCollector
import app.detect.VersionSpec
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Inline script metadata: the PEP 723 `# /// script` block of a standalone
 * `.py` file, with TOML inside.
 */
data class InlineScriptMetadata(
    val requiresPython: String?,
    // The `requires-python` line itself.
    val requiresPythonLine: Int?,
    val dependencies: List<Requirements.Requirement>,
    val startLine: Int,
    val endLine: Int,
) {
    /**
     * Reparsed on every read; null when no requires-python value was given.
     */
    val pythonRange: VersionSpec? get() = requiresPython?.let { ClauseSpec.ClauseParser.parse(it) }

    /**
     * Names are normalized before insertion, so two spellings of one package collapse to one
     * entry, keeping first-seen order.
     */
    val packageNames: Set<String> get() = dependencies.mapTo(LinkedHashSet()) { with(RequirementsCollector) { it.name.normalizeName() } }

    companion object {
        private const val OPEN = "# /// script"

        private const val CLOSE = "# ///"

        private val TOML: TomlMapper = TomlMapper.builder().build()
    }
}
