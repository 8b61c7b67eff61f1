package com.altatix.projectmodel.python.pytest

/**
 * The pytest facts one module contributes: the fixtures it defines and the fixture requests it makes.
 */
data class PytestModule(val fixtures: List<PytestFixture>, val requests: List<FixtureRequest>) {
    /** The pytest entity whose span covers [offset] — a request or a definition — or null. */
    fun at(offset: Int): Any? =
        requests.firstOrNull { offset in it.start..it.end } ?: fixtures.firstOrNull { offset in it.start..it.end }

    companion object {
        /**
         * Shared value for a module with no fixtures or requests; at() on it always returns null.
         */
        val EMPTY = PytestModule(emptyList(), emptyList())
    }
}
