package com.altatix.projectmodel.python.pytest

import java.nio.file.Path

/**
 * A pytest fixture defined in [file] spanning [start]..[end]. [name] is the name tests request;
 * [function] is the underlying function's own name.
 */
data class PytestFixture(
    val name: String,
    val file: Path,
    val start: Int,
    val end: Int,
    val owner: String?,
    val function: String,
)
