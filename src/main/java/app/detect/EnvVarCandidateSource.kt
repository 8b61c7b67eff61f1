/*
 * Yields at most one candidate, the path in the named environment variable when set and non-blank,
 * sourced as that name.
 */
package app.detect

import com.altatix.projectmodel.machine.Candidate
import java.nio.file.Path

class EnvVarCandidateSource(private val envVar: String) : CandidateFinder {
  override fun candidates(context: ProbeContext): List<Candidate> = listOfNotNull(
    context.env[envVar]
      ?.takeUnless { it.isBlank() }
      ?.let { Candidate(Path.of(it), envVar) },
  )
}
