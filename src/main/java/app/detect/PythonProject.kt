package app.detect

import com.altatix.projectmodel.python.manager.PythonMachine
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper
import java.nio.file.Path

/**
 * One mapper serves every project; a malformed file surfaces as an exception that readToml turns
 * into null.
 */
private val tomlMapper = TomlMapper.builder().build()

/**
 * One place to look when deciding what a Python project is.
 *
 * Bundles the settings tree, the machine, and the folder so
 * detectors name what they want — [pyproject], [findFile], [readToml],
 * [machine] — and never the bookkeeping behind it.
 */
class PythonProject(
    /** The project's folder, prefix-style ("" for the root). */
    val subdir: String,
    val settings: FileView,
    val root: Path,
    val machine: PythonMachine,
) {
    /** The project's folder as a disk path. */
    val projectDir: Path
        get() = root.resolve(subdir).normalize()

    /** `pyproject.toml` at the project's folder, parsed; null when absent or malformed. */
    val pyproject: JsonNode? by lazy { loadPyproject() }

    /** A tool's manifest section; null when absent or not a table. */
    fun getToolSection(name: String): JsonNode? = pyproject
        ?.path("tool")?.path(name)
        ?.takeIf { it.isObject }

    /** The file at *tail* under the project's folder when it exists, as the project-relative path. */
    fun findFile(tail: String): String? = PathUtils.join(subdir, tail).takeIf(settings::exists)

    /** The nearest folder at or above the project that holds *tail*, as that file's project-relative path. */
    fun findAncestorFile(tail: String): String? = settings.ancestors(subdir)
        .map { PathUtils.join(it, tail) }
        .firstOrNull(settings::exists)

    /** A TOML file parsed on this machine; null when absent or malformed. */
    fun readToml(path: String): JsonNode? {
        // A missing file returns null here, before any parsing is attempted.
        val text = settings.read(path) ?: return null
        // Malformed TOML counts as absent rather than failing detection, so callers see the same
        // null either way.
        return runCatching { tomlMapper.readTree(text) }.getOrNull()
    }

    /** A project-relative settings path resolved to this machine's disk. */
    fun resolvePath(path: String): Path = root.resolve(path).normalize()

    // Runs at most once per project through the lazy property, so a malformed pyproject.toml stays
    // null and is never re-read.
    private fun loadPyproject(): JsonNode? = readToml(PathUtils.join(subdir, "pyproject.toml"))
}
