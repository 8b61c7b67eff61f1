package app.detect

/**
 * Directory names that are excluded when walking a tree to find marker files.
 * These directories contain third-party dependencies, build outputs, or
 * machine-generated files that the project author does not author directly.
 *
 * Entries are matched against every directory segment of a `/`-separated path.
 * The final segment is treated as a file name and is not checked.
 */
object IgnoredDirFilter {
    /**
     * Entries match whole segments exactly and case-sensitively, so "build" excludes "a/build/x"
     * but not "a/builder/x" or "a/Build/x".
     */
    private val ignoredDirs = setOf(
        // Node.js / JavaScript / TypeScript
        "node_modules",
        "vendor",       // Go modules also use vendor/ for vendored dependencies

        // Python
        ".venv", "venv", ".tox", "site-packages", "__pycache__",

        // Node.js / Yarn
        ".yarn",        // Yarn local installs, offline cache, plugins

        // Swift / iOS / macOS
        "Pods",         // CocoaPods vendored libraries
        "target",

        // Build outputs (shared across ecosystems)
        "build",        // Gradle, generic build output
        "dist",         // Web frameworks (Vite, webpack, etc.)
        "out",          // IntelliJ IDEA output directory

        // Framework-specific build caches and dev server outputs
        ".gradle",      // Gradle build cache
        ".next",        // Next.js build and dev server cache
        ".nuxt",        // Nuxt.js build and dev server cache
        ".turbo",       // Turborepo cache
        ".svelte-kit",  // SvelteKit build output

        // Swift Package Manager build outputs
        ".build",       // SPM build artifacts
        "DerivedData",  // Xcode derived data
        ".swiftpm",     // SPM local state

        // Version control
        ".git",

        // IDE
        ".idea",
    )

    /**
     * For example, "web/node_modules/pkg/package.json" returns true at the second segment, while
     * "node_modules" alone returns false because it has no slash and so counts as a file name.
     */
    fun isIgnoredPath(path: String): Boolean {
        // Only segments followed by '/' are directories; the trailing segment is skipped.
        var start = 0
        while (true) {
            val slash = path.indexOf('/', start)
            if (slash < 0) return false
            // A leading or doubled slash yields an empty segment, which never matches.
            if (path.substring(start, slash) in ignoredDirs) return true
            start = slash + 1
        }
    }
}
