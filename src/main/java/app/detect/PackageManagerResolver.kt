/*
 * Chooses the package manager from a packageManager declaration, then a lockfile, and falls back
 * to npm; it also finds where installs run.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.Resolution

internal object PackageManagerResolver {
    private val resolver = FallbackResolver<String>(
        detectors = listOf(PackageManagerDetector(), LockfileDetector()),
        fallback = Decided("npm", Evidence(null, null, "no packageManager and no lockfile: npm, Node's own")),
    )

    fun resolve(dir: String, files: FileView): Resolution<String> = resolver.resolve(dir, files)

    fun resolveManagerName(dir: String, files: FileView): String = resolve(dir, files).value

    /**
     * With a lockfile found at repo/pnpm-lock.yaml, for example, the install root is its parent
     * directory, repo. Without a lockfile, it is dir itself.
     */
    fun installRoot(dir: String, files: FileView): String = LockfileDetector().detect(dir, files)
        .firstOrNull()
        ?.evidence
        ?.file
        ?.let(PathUtils::parentDir)
        ?: dir
}
