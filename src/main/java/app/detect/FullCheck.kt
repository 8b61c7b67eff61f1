/*
 * Resolves the request into a selection and turns it into one CheckResponse whose state is
 * missing, mismatched or ready. The branches are tested in order: no chosen install gives missing,
 * a chosen install that does not fit a declared requirement gives mismatched, and anything else is
 * ready. A chosen install that does not fit is therefore still ready when the project declares no
 * requirement. Only the mismatch uses the configured impact; missing and ready always block, and
 * ready carries no fix.
 */
package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.client.response.FixResponse

/**
 * The check most tools get: resolve a [ToolRequest] over the machine and render the result as
 * missing, mismatched or ready.
 */
class FullCheck(
    override val key: String,
    private val request: ToolRequest,
    private val fix: FixResponse?,
    /** What a mismatch costs; "blocks" unless set. */
    private val impact: String = "blocks",
    /** Appended to the mismatch message as a further sentence. */
    private val note: String? = null,
    override val dependsOn: Set<String> = emptySet(),
) : Checker {

    override suspend fun check(project: ProjectContext): CheckResponse {
        val selection = request.resolve(project)
        val requirement = request.requirement
        // The label joins the tool label and the requested version text, so "JDK" with a
        // requirement of "17" gives "JDK 17", and plain "JDK" without one.
        val what = listOfNotNull(request.label, requirement?.value?.text).joinToString(" ")

        val chosen = selection.chosenInstall
        return when {
            // --- Nothing installed. --------------------------------------------------------

            chosen == null -> {
                val needs = requirement?.let { ", and the project asks for ${it.value.text}" }.orEmpty()
                CheckResponse(
                    key = key,
                    label = what,
                    state = "missing",
                    impact = "blocks",
                    message = "No ${request.label} is installed on this machine$needs.",
                    file = requirement?.evidence?.file,
                    line = requirement?.evidence?.line,
                    fix = fix,
                )
            }

            // --- A mismatch: the project asks for something the chosen install does not fit. ---

            !selection.isChosenFit && requirement != null -> {
                val evidence = requirement.evidence
                val needs = requirement.value.text
                // The pin is tested before any choice reason, and the wording falls back to the
                // newest installed one when neither applies.
                val which = when {
                    selection.pinnedInstall != null -> "the one you chose"
                    selection.describeChoice() != null -> "the one used (${selection.describeChoice()})"
                    else -> "the newest installed"
                }
                // A chosen install with no version still yields a readable sentence, through this
                // phrase.
                val have = chosen.version ?: "of a version nothing says"
                CheckResponse(
                    key = key,
                    label = what,
                    state = "mismatched",
                    impact = impact,
                    message = "The project asks for ${request.label} $needs " +
                        "(${evidence.why}); $which is $have" + (note?.let { ". $it" } ?: "."),
                    file = requirement.evidence.file,
                    line = requirement.evidence.line,
                    fix = fix,
                )
            }

            // --- Ready. -------------------------------------------------------------------

            else -> {
                // The trim removes the trailing space left by a missing version, so "JDK " becomes
                // "JDK". The vendor is left out of the description when it is null.
                val picked = "${request.label} ${chosen.version ?: ""}".trim()
                val described = listOfNotNull(picked, chosen.vendor, "from ${chosen.source}")
                    .joinToString(" ")
                // Say why this install was chosen, when there is a reason to give.
                val why = selection.describeChoice()?.let { ", $it." } ?: "."
                CheckResponse(
                    key = key,
                    label = what,
                    state = "ready",
                    impact = "blocks",
                    message = "$described$why",
                    file = requirement?.evidence?.file,
                    line = requirement?.evidence?.line,
                )
            }
        }
    }
}
