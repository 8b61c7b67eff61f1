package com.altatix.projectmodel.level

import app.detect.StandardCatalog

/** One C or C++ standard and its spellings. */
data class CStandard(
    val cxx: Boolean,
    val year: Int,
    val spellings: List<String>,
) {
    /** Label form: `C17`, `C++20`. */
    val label: String get() = (if (cxx) "C++" else "C") + year.toString().padStart(2, '0')

    /**
     * Each GNU form replaces the first `c++` or `c`, turning `c++17` into `gnu++17` and `c11` into
     * `gnu11`.
     */
    val gnu: List<String> get() = spellings.map { if (cxx) it.replaceFirst("c++", "gnu++") else it.replaceFirst("c", "gnu") }

    /** The spelling to write: the first one `accepted` contains, else the last
     *  spelling for the latest standard of the family and the first for others. */
    fun spelled(extensions: Boolean, accepted: Set<String>?): String {
        // When `accepted` is given but holds none of these forms, the default rule applies, just
        // as for a null set.
        val forms = if (extensions) gnu else spellings
        return accepted?.let { set -> forms.firstOrNull { it in set } }
            ?: if (this == StandardCatalog.latest(cxx) && forms.size > 1) forms.last() else forms.first()
    }

    /** Whether any spelling is in `accepted`; `null` when `accepted` is null. */
    fun supported(accepted: Set<String>?): Boolean? =
        accepted?.let { set -> (spellings + gnu).any { it in set } }
}
