package app.detect

import com.altatix.projectmodel.python.ResolvedPython

/**
 * maturin, which needs `cargo` to compile the Rust extension. It runs behind the
 * interpreter's run command minus that command's last element, and builds in release mode.
 */
class MaturinBackend : BuildBackend {
    private val name = "maturin"
    override val label = "maturin"
    override val modules = listOf("maturin")
    override val needs = mapOf("cargo" to "compiles the Rust extension")

    override fun buildCommand(python: ResolvedPython): List<String> {
        // With a run command of [uv, run, python], this gives uv run maturin build --release; a
        // lone interpreter leaves nothing before maturin.
        val base = python.run.dropLast(1)
        return if (base.isNotEmpty()) base + listOf("maturin", "build", "--release")
        else listOf("maturin", "build", "--release")
    }
}
