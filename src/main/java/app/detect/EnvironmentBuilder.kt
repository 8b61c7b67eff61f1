package app.detect

import java.io.File

/**
 * The environment to hand to the build, derived from the user's choice of installs.
 *
 * Each chosen home is named by the variable its toolchain reads (JAVA_HOME, GOROOT), the bin
 * directories of the chosen jdk, node, python and go are put ahead of the caller's PATH, and rust
 * is pinned through RUSTUP_TOOLCHAIN.
 */
object EnvironmentBuilder {
    /**
     * @param path the caller's PATH, appended after the chosen bin directories when it is not blank.
     */
    fun buildEnvironment(
        selectedPaths: Map<String, String>,
        path: String? = System.getenv("PATH"),
    ): Map<String, String> {
        // Insertion order is kept, so the keys come out in the order they are set below.
        val out = LinkedHashMap<String, String>()
        val prepend = mutableListOf<String>()
        val bin = { home: String -> "$home/bin" }

        // JAVA_HOME and GOROOT name their homes; node and python only get their bin on PATH.
        selectedPaths["jdk"]?.let { home ->
            out["JAVA_HOME"] = home
            prepend += bin(home)
        }
        // The prepend order (jdk, node, python, go) is the PATH lookup order among the chosen
        // bins.
        selectedPaths["node"]?.let { prepend += bin(it) }
        selectedPaths["python"]?.let { prepend += bin(it) }
        selectedPaths["go"]?.let { home ->
            out["GOROOT"] = home
            prepend += bin(home)
        }
        // rust: RUSTUP_TOOLCHAIN is the name of the chosen home's directory; nothing goes on PATH.
        selectedPaths["rust"]?.let { home ->
            val homePath = java.nio.file.Path.of(home)
            // For example, a home "/opt/rust/stable" sets RUSTUP_TOOLCHAIN to "stable".
            out["RUSTUP_TOOLCHAIN"] = homePath.fileName.toString()
        }

        // With no bins chosen, PATH is left out of the result altogether.
        if (prepend.isNotEmpty()) {
            // A null or blank PATH is dropped, so no empty entry follows the bins. For example,
            // ["/j/bin", "/n/bin"] with "/usr/bin" gives "/j/bin:/n/bin:/usr/bin" on Unix.
            val rest = path?.takeIf { it.isNotBlank() }
            // The chosen bins come before the caller's PATH.
            out["PATH"] = (prepend + listOfNotNull(rest)).joinToString(File.pathSeparator)
        }

        return out
    }
}
