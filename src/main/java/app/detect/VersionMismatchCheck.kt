package app.detect

import com.altatix.client.response.CheckResponse

/**
 * Flags a terminal that runs another version of a tool than the one the
 * project asks for, as `weakens`.
 */
class VersionMismatchCheck(
  override val key: String,
  private val probe: ToolRequest,
  /** The binary the fact is about ("java", "pyenv", ...). */
  private val tool: String,
  /** The variable the fix suggestion exports, if any. */
  private val variable: String?,
) : Checker {

  override suspend fun check(context: ProjectContext): CheckResponse? {
    // Without a pinned requirement there is nothing to disagree with.
    val pinned = probe.requirement ?: return null
    val selection = probe.resolve(context)

    // The candidate with the heaviest usage weighing 19 or 20, with that usage
    val (best, shell) = selection.candidates
      .mapNotNull { candidate -> candidate.usages.find { it.weight in 19..<21 }?.let { candidate to it } }
      .maxByOrNull { it.second.weight }
      ?: return null

    // Only a terminal candidate that does not fit the requirement is flagged.
    if (best.fits) return null

    // The install the build settles on, only when it fits
    val correction = selection.chosenInstall?.takeIf { selection.isChosenFit }
    // The export hint needs both a variable and a chosen install that fits. Otherwise it is left
    // out.
    val fixSuggestion = if (variable != null && correction != null) {
      " export $variable=${correction.home} makes the terminal agree."
    } else {
      ""
    }

    return CheckResponse(
      key,
      "Your terminal's ${probe.label}",
      "mismatched",
      "weakens",
      "In a terminal, $tool runs on ${probe.label} ${best.install.version ?: "of a version nothing says"} " +
        "(${shell.why}${shell.place?.let { ", $it" } ?: ""}), and the project asks for ${pinned.value.text}." +
        (correction?.let { " Builds here use ${it.version}." } ?: "") +
        fixSuggestion,
    )
  }
}
