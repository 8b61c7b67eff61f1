package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/**
 * Walks up from the detected root to the nearest ancestor that has a lockfile at all,
 * then reads it: that lockfile names the manager.
 *
 * Reports every known lockfile found in that nearest directory, so several may be returned
 * when more than one lives side by side.
 */
class LockfileDetector : ProjectDetector<String> {
  override fun detect(path: String, fileView: FileView): List<Decided<String>> {
    // The first directory holding any known lockfile ends the search, so lockfiles further up are
    // never consulted.
    for (dir in fileView.ancestors(path)) {
      val found =
          LockfileIndex.lockfileManagers
              .filter { (name, _) -> fileView.exists(PathUtils.join(dir, name)) }
              .takeIf { it.isNotEmpty() } ?: continue
      // One decision per lockfile in that directory.
      return found.map { (lockfile, manager) ->
        Decided(
            manager,
            Evidence(PathUtils.join(dir, lockfile), null, "$lockfile is $manager's lockfile")
        )
      }
    }
    return emptyList()
  }
}
