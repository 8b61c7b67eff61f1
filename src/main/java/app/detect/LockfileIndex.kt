/*
 * Pairs each lockfile name with a package manager name and derives the set of lockfile names
 * alone.
 */
package app.detect

object LockfileIndex {
    val lockfileManagers: List<Pair<String, String>> = listOf(
        "pnpm-lock.yaml" to "pnpm",
        "yarn.lock" to "yarn",
        "bun.lock" to "bun",
        "bun.lockb" to "bun",
        "package-lock.json" to "npm",
    )
    val lockfileNames: Set<String> = lockfileManagers.map { it.first }.toSet()
}
