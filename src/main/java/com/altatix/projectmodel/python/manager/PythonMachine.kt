/*
 * Bundles a home directory, an environment map and a Mac flag, so path and variable lookups use
 * supplied values rather than the live system.
 */
package com.altatix.projectmodel.python.manager

import java.nio.file.Files
import java.nio.file.Path

data class PythonMachine(
    val home: Path,
    val environment: Map<String, String> = emptyMap(),
    val mac: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac"),
) {
    fun variable(name: String): String? = environment[name]?.takeIf { it.isNotBlank() }

    /**
     * A leading ~/ resolves against home, and anything else against base; any exception during
     * resolution yields null.
     */
    fun place(path: String, base: Path): Path? = runCatching {
        if (path.startsWith("~/")) {
            home.resolve(path.removePrefix("~/"))
        } else {
            base.resolve(path)
        }.toAbsolutePath().normalize()
    }.getOrNull()

    /**
     * Returns direct subdirectories sorted by path; a missing directory or any listing failure
     * gives an empty list.
     */
    fun folders(dir: Path): List<Path> = try {
        if (!Files.isDirectory(dir)) {
            emptyList()
        } else {
            Files.list(dir).use { entries ->
                entries.filter(Files::isDirectory)
                    .sorted()
                    .toList()
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    companion object {
        fun create(environment: Map<String, String> = System.getenv()): PythonMachine =
            PythonMachine(Path.of(System.getProperty("user.home")), environment)
    }
}
