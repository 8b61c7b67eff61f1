package app.detect

import com.altatix.projectmodel.machine.Candidate
import com.altatix.projectmodel.machine.Install

/**
 * A finder driven by [CandidateFinder] sources: gather candidates from every source, then run
 * each one through [detect]. Only the enumeration and the per-install detection are
 * per-language.
 */
abstract class BaseInstallDetector(override val kind: String) : InstallFinder {

  /**
   * Order matters: on a shared canonical home the first candidate is kept, so earlier sources win.
   */
  abstract fun sources(ctx: ProbeContext): List<CandidateFinder>

  /**
   * Return null to drop a candidate that is not a real install.
   */
  abstract suspend fun detect(candidate: Candidate, ctx: ProbeContext): Install?

  override suspend fun findInstalls(ctx: ProbeContext): List<Install> = sources(ctx)
    .flatMap { it.candidates(ctx) }
    // The same toolchain can surface under several symlink aliases; keep one entry per real home.
    .distinctBy { ctx.canonicalOr(it.home) }
    .mapNotNull { detect(it, ctx) }
    .distinctBy { it.home }
}
