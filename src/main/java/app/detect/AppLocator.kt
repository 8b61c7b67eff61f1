/*
 * Returns the first assignment or function in a module summary that calls one of the given names,
 * either directly or through an origin rooted in one of the given packages.
 */
package app.detect

import com.altatix.projectmodel.python.PythonAssignment
import com.altatix.projectmodel.python.PythonFunction

object AppLocator {

    fun findAssignment(summary: PythonModuleSummary, callees: Set<String>, packages: Set<String>): PythonAssignment? =
        summary.assignments.firstOrNull {
            it.callee in callees || it.origin.matchesOrigin(callees, packages)
        }

    fun findFunction(summary: PythonModuleSummary, callees: Set<String>, packages: Set<String>): PythonFunction? =
        summary.functions.firstOrNull { function ->
            function.calls.any { it in callees } || function.origins.any { it.matchesOrigin(callees, packages) }
        }

    /**
     * Compares only the first dotted segment with modules and the last with names, so
     * "flask.app.Flask" matches packages {flask} and callees {Flask}.
     */
    private fun String?.matchesOrigin(names: Set<String>, modules: Set<String>): Boolean =
        this != null &&
            modules.contains(substringBefore('.')) &&
            names.contains(substringAfterLast('.'))
}
