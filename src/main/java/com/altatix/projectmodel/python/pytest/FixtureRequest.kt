package com.altatix.projectmodel.python.pytest

/**
 * One pytest fixture request spanning [start]..[end]. [fixture] is the definition it resolved to,
 * or null when none was found.
 */
data class FixtureRequest(
    val name: String,
    val start: Int,
    val end: Int,
    val owner: String?,
    val fixture: PytestFixture?,
)
