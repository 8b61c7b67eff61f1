/*
 * Turns the sessions parsed from noxfile.py into PythonScript entries run as `nox -s <name>`, each
 * marked installed when nox appears in the given package names.
 */
package app.detect

import com.altatix.projectmodel.python.script.PythonScript
import com.altatix.sourceparser.nox.NoxSession

/**
 * Reads the sessions defined in `noxfile.py`. Sessions that are not defaults (so not run when nox
 * is invoked bare) are noted as such.
 */
class NoxScriptProvider : ScriptProvider {
    override val id: String = "nox"
    private val label = "nox"

    override fun resolveScripts(project: PythonProject, names: Set<String>): List<PythonScript> {
        val source = project.findFile("noxfile.py") ?: return emptyList()
        val text = project.settings.read(source) ?: return emptyList()
        // runCatching turns any exception from parsing into an empty list, so a malformed noxfile
        // gives no scripts instead of failing.
        val sessions = runCatching { NoxSessions.sessionsOf(SyntaxParser.parse("python", text)) }.getOrDefault(emptyList())
        val noxInstalled = RequirementsCollector.containsPackage(names, "nox")

        // The note and the non-default marker are joined with "; ", so a non-default session noted
        // "lint" gets "lint; not run by nox alone", and a session with neither gets a null detail.
        return sessions.map { session: NoxSession ->
            val notes = listOfNotNull(
                session.note,
                if (!session.default) "not run by nox alone" else null,
            ).joinToString("; ").ifEmpty { null }
            PythonScript(
                name = session.name,
                source = id,
                file = source,
                line = session.line,
                program = "nox",
                args = listOf("-s", session.name),
                installed = noxInstalled,
                detail = notes,
            )
        }
    }
}
