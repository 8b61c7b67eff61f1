package app.detect

/**
 * A module an ecosystem detected: its [root] in the repository, the [toolchain] and [build] tool that
 * serve it, the [markers] found there and the [source] of the choice.
 */
data class Module(
    val root: String,
    val toolchain: String,
    val markers: Set<String>,
    val build: String,
    val source: String,
)
