package com.altatix.projectmodel.nativebuild

enum class SanitizerKind(val id: String, val label: String, val flag: String) {
    /**
     * The address build also enables undefined-behavior checks; fromId falls back to this entry.
     */
    ASAN("asan", "AddressSanitizer", "address,undefined"),
    UBSAN("ubsan", "UndefinedBehaviorSanitizer", "undefined"),
    TSAN("tsan", "ThreadSanitizer", "thread");

    companion object {
        /** Matches the id case-insensitively, falling back to [ASAN] when nothing matches. */
        fun fromId(id: String): SanitizerKind = entries.firstOrNull { it.id.equals(id.trim(), ignoreCase = true) } ?: ASAN
    }
}
