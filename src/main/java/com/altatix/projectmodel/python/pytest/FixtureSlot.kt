package com.altatix.projectmodel.python.pytest

/**
 * An argument position: [taken] holds the names bound to it; [owner] is the enclosing function,
 * or null.
 */
data class FixtureSlot(val owner: String?, val taken: Set<String>)
