package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonSync

/** The refutable record and environment a tool's detection produces. */
interface PythonTool {

    /** Stable id the tool is known by. */
    val id: String

    /** Display label. */
    val label: String

    /** The program the tool's commands start with; the id by default. */
    val program: String?
        get() = id

    /** The argv that installs the tool itself; null (the default) when none is known. */
    val installCommand: List<String>?
        get() = null

    /** Whether the project uses this tool, with the evidence; null when it does not. */
    fun detect(project: PythonProject): Decided<String>?

    /** The sync argv, e.g. `uv sync`. */
    fun getSync(project: PythonProject): PythonSync?

    /** The prefix a one-shot run goes through — `uv run pytest`. */
    fun getRunCommand(project: PythonProject): List<String>

    /** The argv bit to add *name*; grouped per *group*. */
    fun getAddCommand(
        project: PythonProject,
        name: String,
        group: String? = null,
    ): List<String>? = null

    /** The argv bit to drop *name*; grouped per *group*. */
    fun getRemoveCommand(
        project: PythonProject,
        name: String,
        group: String?,
    ): List<String>? = null

    /**
     * The argv bit to add *name* as a dev dependency. *Null* (the default)
     * means the tool has none of its own.
     */
    fun getAddDevCommand(project: PythonProject, name: String): List<String>? = null

    /** Decided version specs for the project; empty by default. */
    fun findPythonSpecs(project: PythonProject): List<Decided<VersionSpec>> = emptyList()

    /** Where the project's environment may live; empty when none is known. */
    fun findEnvironments(project: PythonProject): List<EnvironmentCandidate>
}
