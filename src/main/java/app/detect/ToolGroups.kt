package app.detect

import detect.GlobMatcher

/**
 * Groups paths by basename, skipping ignored ones, and resolves path keys to the matching paths.
 */
internal class ToolGroups(paths: List<String>) {
  /**
   * Ignored paths are dropped before grouping, so no key can ever select them.
   */
  private val byBasename: Map<String, List<String>> =
    paths.asSequence().filterNot(IgnoredDirFilter::isIgnoredPath).groupBy { it.substringAfterLast('/') }

  /**
   * The paths for [pathKeys]: anchored keys select the basename groups that [GlobMatcher.matchesAny] accepts,
   * other keys look up their basename group; the result is distinct, ordered shallowest first
   * (ties alphabetical).
   */
  fun orderedPaths(pathKeys: Set<String>): List<String> {
    val (anchored, unanchored) = pathKeys.partition { GlobMatcher.isPattern(it) }
    val fromAnchored = if (anchored.isEmpty()) emptyList()
    else byBasename.filterKeys { GlobMatcher.matchesAny(it, anchored) }.values.flatten()
    // A path reached by both an unanchored and an anchored key appears only once.
    return (unanchored.flatMap { byBasename[it].orEmpty() } + fromAnchored)
      .distinct()
      .sortedWith(byDepth)
  }

  private companion object {
    /**
     * Depth is the count of `/`. "a/b" (1) sorts before "a/b/c" (2), and equal depths compare as
     * plain strings.
     */
    val byDepth = compareBy<String> { path -> path.count { it == '/' } }.thenComparing { a, b -> a.compareTo(b) }
  }
}
