package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.python.PythonManagers
import com.altatix.projectmodel.python.ResolvedPython
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonSync
import com.altatix.projectmodel.version.Version

import java.nio.file.Files
import java.nio.file.Path

/**
 * Finds a Python environment's interpreter on disk.
 *
 * It asks the manager where the environments are ([EnvironmentCandidate]) and
 * then reads the filesystem itself (`pyvenv.cfg`, or `conda-meta`).
 * Nothing here spawns a process.
 */
object PythonLocator {
    /**
     * A chooser set on one thread is seen by `locate` calls running on others.
     */
    @Volatile
    private var chooser: PathChooser = PathChooser.none

    /**
     * The order matters: the first existing file wins, and the POSIX layouts are tried before the
     * Windows ones.
     */
    private val executableNames = listOf(
        "bin/python",
        "bin/python3",
        "Scripts/python.exe",
        "python.exe",
    )

    /** Sets the chooser that supplies the user's interpreter choice for a project. */
    fun setChooser(chooser: PathChooser) {
        this.chooser = chooser
    }

    /**
     * Resolved or not, the answer is always a [ResolvedPython]; a miss carries
     * the reason instead of an interpreter.
     *
     * A manager that knows how to *make* the environment ([PythonSync]) says so
     * here.
     *
     * [path] is the user's choice for this project and wins over anything the
     * filesystem or the manager would pick.
     */
    fun locate(
        project: PythonProject,
        path: Path? = runCatching { chooser.chosen(project.root, project.subdir) }.getOrNull(),
    ): ResolvedPython {
        val choice = PythonManagers.choose(project)
        val manager = choice.manager
        val sync = manager.getSync(project)
        // A directory is searched for an interpreter, and a regular file is used as it is. A
        // missing path, or a chooser that threw, gives null and falls back to the manager's
        // environments.
        val env = path?.let { if (Files.isDirectory(it)) findExecutable(it) else it.takeIf(Files::isRegularFile) }
        if (env != null) {
            // The environment root is the interpreter's own directory (`python.exe` at a conda
            // root) or, for `bin/python`-style layouts, two levels up. It counts only if it holds
            // `pyvenv.cfg` or `conda-meta`.
            val venv = env.parent?.takeIf(::isVenvRoot) ?: env.parent?.parent?.takeIf(::isVenvRoot)
            // Under uv the chosen interpreter is passed to `uv run`, so uv still runs the command.
            val cmd = if (manager.id == "uv") listOf("uv", "run", "--python", "$env", "python") else listOf("$env")
            return manager.resolved(
                choice, sync, env = venv, executable = env,
                reason = "your choice for this project", cmd = cmd,
            )
        }
        val prefix = manager.getRunCommand(project)
        // The first candidate with an interpreter wins, and candidates without one are skipped.
        for (candidate in manager.findEnvironments(project)) {
            val exe = findExecutable(candidate.path) ?: continue
            return manager.resolved(
                choice, sync, env = candidate.path, executable = exe,
                reason = "${candidate.why} (${choice.decided.evidence.why})",
                cmd = if (prefix.isNotEmpty()) prefix + "python" else listOf("$exe"),
            )
        }
        val reason = sync?.let { "${manager.label} has not made its environment yet: ${it.text}" }
            ?: "no environment found for ${manager.label}"
        return manager.resolved(
            choice, sync, env = null, executable = null, reason = reason,
            cmd = if (prefix.isNotEmpty()) prefix + "python" else listOf("python3"),
        )
    }

    fun findExecutable(dir: Path): Path? =
        executableNames.map { dir.resolve(it) }.firstOrNull { Files.isRegularFile(it) }

    fun isVenvRoot(dir: Path): Boolean =
        Files.isRegularFile(dir.resolve("pyvenv.cfg")) || Files.isDirectory(dir.resolve("conda-meta"))

    /**
     * Reads the environment's interpreter version from `pyvenv.cfg`, from
     * `conda-meta`, or from the folder names under `lib`, without running it.
     */
    fun readVersion(dir: Path): Version? {
        val pyvenv = dir.resolve("pyvenv.cfg")
        if (Files.isRegularFile(pyvenv)) {
            val cfg = runCatching { Files.readString(pyvenv) }.getOrNull()
            if (cfg != null) {
                val raw = ConfigText.value(cfg, "version") ?: ConfigText.value(cfg, "version_info")
                // If the value is unparsable or the file unreadable, the reader falls through to
                // conda-meta and then `lib`.
                if (raw != null) Version.parse(raw)?.let { return it }
            }
        }
        readCondaVersion(dir)?.let { return it }
        val lib = dir.resolve("lib")
        if (Files.isDirectory(lib)) {
            // Names that fail to parse are dropped, and the highest version wins. A listing error
            // gives null.
            return runCatching {
                Files.list(lib).use { paths ->
                    paths.map(::fileNameOf).filter(::isPythonBinaryName).toList()
                        .mapNotNull { Version.parse(it) }.maxOrNull()
                }
            }.getOrNull()
        }
        return null
    }

    private fun readCondaVersion(dir: Path): Version? {
        val meta = dir.resolve("conda-meta")
        if (!Files.isDirectory(meta)) return null
        val files = runCatching {
            Files.list(meta).use { paths -> paths.filter(::isCondaMetaFile).toList() }
        }.getOrDefault(emptyList())
        return files
            .mapNotNull { runCatching { Json.mapper.readTree(Files.readString(it)) }.getOrNull() }
            .mapNotNull { it.path("version").takeIf { node -> it.path("name").isString && it.path("name").asString() == "python" && node.isString }?.asString() }
            .mapNotNull { Version.parse(it) }
            .maxOrNull()
    }

    private fun PythonTool.resolved(
        choice: PythonManagers.Choice,
        sync: PythonSync?,
        env: Path?,
        executable: Path?,
        reason: String,
        cmd: List<String>,
    ): ResolvedPython {
        val why = choice.decided.evidence.why
        val file = choice.decided.evidence.file
        // The environment folder first, then the folder two levels above the interpreter.
        val version = env?.let { readVersion(it) } ?: executable?.parent?.parent?.let { readVersion(it) }
        return ResolvedPython(this, why, file, env, executable, version, reason, sync, cmd)
    }

    private fun fileNameOf(path: Path): String = path.fileName.toString()

    private fun isPythonBinaryName(name: String): Boolean = name.startsWith("python3") || name.startsWith("pypy3")

    private fun isCondaMetaFile(path: Path): Boolean {
        val name = path.fileName.toString()
        // Index 7 is the first character after `python-`, so `python-3.12.0-h1.json` matches but
        // `python-dateutil-2.9.json` does not.
        return name.startsWith("python-") && name.getOrNull(7)?.isDigit() == true && name.endsWith(".json")
    }
}
