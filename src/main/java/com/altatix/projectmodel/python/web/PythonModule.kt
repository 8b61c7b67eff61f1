package com.altatix.projectmodel.python.web

/** Dotted module path for a repo-relative `.py` file (strips a leading `src/` and a trailing `/__init__`), plus the PYTHONPATH root that resolves it ("src" layouts vs repo-root). */
internal data class PythonModule(val name: String, val root: String) {
    /**
     * A repo-root module needs no PYTHONPATH, so the map is empty.
     */
    val env: Map<String, String> get() = if (root.isEmpty()) emptyMap() else mapOf("PYTHONPATH" to root)

    companion object {
        fun fromPath(p: String): PythonModule {
            val root = if (p.startsWith("src/")) "src" else ""
            // ".py" is removed before "/__init__" so that it can match. "src/pkg/__init__.py"
            // gives "pkg" with root "src", while a top-level "__init__.py" stays "__init__".
            val name = p.removePrefix(if (root.isEmpty()) "" else "$root/").removeSuffix(".py").removeSuffix("/__init__").replace('/', '.')
            return PythonModule(name, root)
        }
    }
}
