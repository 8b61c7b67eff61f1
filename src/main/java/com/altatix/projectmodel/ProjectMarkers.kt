package com.altatix.projectmodel

import com.altatix.projectmodel.nativebuild.ConanManifest
import app.detect.AutotoolsProject
import detect.GlobMatcher
import app.detect.RuleRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * Marker-file lists used for workspace-root and project-root detection.
 */
internal object ProjectMarkers {

    /**
     * Version-control directory names whose presence anchors the project root in a walk-up.
     * A `.git`/`.hg`/`.jj` (Jujutsu) directory marks a checkout boundary.
     */
    private val vcsDirNames: Set<String> = setOf(".git", ".hg", ".jj")

    /**
     * Workspace-root markers.
     */
    private val workspace: Set<String> = setOf(
        "settings.gradle", "settings.gradle.kts",
        "go.work",
        "pnpm-workspace.yaml",
        "MODULE.bazel", "WORKSPACE.bazel", "WORKSPACE", "REPO.bazel",
        ".buckroot",
        "Workspace.swift",
        "*.xcworkspace",
        "*.sln", "*.slnx",
    )

    /**
     * Project-root markers.
     */
    private val projectMarkers: Set<String> = buildSet {
        // Marker files of every rule set in the default registry.
        RuleRegistry.defaultRules().rules().forEach { addAll(it.markerFiles) }
        // Gradle and Maven build scripts.
        addAll(setOf("build.gradle", "build.gradle.kts", "pom.xml"))
        // TypeScript, Deno and Bun.
        addAll(setOf("tsconfig.json", "deno.json", "deno.jsonc", "bunfig.toml"))
        // Python.
        addAll(setOf(
            "pyproject.toml",
            "setup.py",
            "setup.cfg",
            "Pipfile",
            "hatch.toml",
            "pixi.toml",
            "requirements.txt",
            "requirements.in",
            "environment.yml",
            "environment.yaml",
        ))
        // Swift and Xcode.
        addAll(setOf("Package.swift", "Project.swift", "project.yml", "*.xcodeproj"))
        // Native build tools (CMake, Make, Meson, Ninja, Buck, XMake).
        add("CMakeLists.txt")
        addAll(setOf("Makefile", "makefile", "GNUmakefile", "BSDmakefile"))
        add("meson.build")
        add("build.ninja")
        add(".buckconfig")
        add("xmake.lua")
        // Autotools: configure scripts + the Automake script source.
        addAll(AutotoolsProject.configureFileNames)
        add("Makefile.am")
        // SCons + Waf.
        addAll(setOf("SConstruct", "Sconstruct", "sconstruct", "wscript"))
        add("vcpkg.json")
        // C/C++ package managers.
        addAll(ConanManifest.MANIFESTS)
        // Ruby and .NET SDK markers.
        addAll(setOf("gems.rb", "*.gemspec", "global.json"))
    }

    /** Every marker: workspace markers plus project markers. */
    val allMarkers: Set<String> = workspace + projectMarkers

    // ──── module-private partition machinery ────

    /**
     * Pre-partitioned marker set. [plain] is the fast-path entry set (a `Files.exists` call per
     * name); [patterns] is the slow-path glob set (requires a `Files.newDirectoryStream`). Both
     * are derived from [GlobMatcher.isPattern].
     */
    internal data class Partition(val plain: List<String>, val patterns: List<String>)

    /**
     * Input order is kept in both lists, since `buildSet` and `setOf` iterate in insertion order.
     */
    private fun partitionByPattern(names: Collection<String>): Partition {
        val plain = mutableListOf<String>()
        val patterns = mutableListOf<String>()
        for (name in names) {
            if (GlobMatcher.isPattern(name)) patterns.add(name) else plain.add(name)
        }
        return Partition(plain, patterns)
    }

    /** Workspace partition materialized once, so `findProjectRoot` doesn't re-partition per ancestor. */
    private val workspacePartition: Partition = partitionByPattern(workspace)

    /** Project-marker partition materialized once, so `findProjectRoot` doesn't re-partition per ancestor. */
    private val singleProjectPartition: Partition = partitionByPattern(projectMarkers)

    /**
     * Walks up from [watchRoot] and returns the project root, or null. The VCS boundary
     * ([vcsBoundary]) terminates the climb, so a marker above it never becomes the project root.
     *
     * Resolution order: the deepest ancestor with a version-control directory, then the
     * outermost ancestor with a workspace marker, then the first ancestor with project markers,
     * arbitrated between ecosystem claims.
     */
    fun findProjectRoot(watchRoot: Path, vcsBoundary: Path?): Path? {
        // Path equality is lexical, so the watch path must be absolute and normalized to ever
        // equal an entry of `vcsCandidates`, which are normalized the same way.
        val watch = watchRoot.toAbsolutePath().normalize()
        // A file, or a path that does not exist, starts the walk from its parent directory. With
        // no parent there is nothing to search.
        val startDir = if (Files.isDirectory(watch)) watch else watch.parent ?: return null
        val vcsCandidates = buildSet {
            if (vcsBoundary != null) {
                add(vcsBoundary.toAbsolutePath().normalize())
                // The real path is added too, so a boundary given through a symlink still stops
                // the climb when the chain reaches its resolved form. A missing boundary throws
                // here and is skipped.
                runCatching { vcsBoundary.toRealPath() }.getOrNull()?.let { add(it) }
            }
        }

        // Materialize the walk-up chain, from the start directory outward. The VCS boundary
        // terminates the climb.
        val chain = generateSequence(startDir) { it.parent() }
            .takeWhile { it.isClimbable(vcsCandidates) }
            .toList()
        // The chain never holds the boundary directory itself or a filesystem root, so it is empty
        // when the start directory is either.
        if (chain.isEmpty()) return null

        // VCS anchor: return the DEEPEST ancestor with `.git`/`.hg`/`.jj`. `chain` runs from
        // the start directory outward, so `firstOrNull` finds the deepest match.
        chain.firstOrNull { dir -> vcsDirNames.any { Files.exists(dir.resolve(it)) } }?.let { return it }
        // Workspace anchor: the OUTERMOST ancestor with a workspace marker.
        chain.lastOrNull { matchesPartition(it, workspacePartition) }?.let { return it }
        // Ecosystem arbitration: the first ancestor with any project marker is the candidate.
        // If none of its markers belong to an ecosystem claim, it is the project root; otherwise
        // the outermost ancestor from here up that matches the claimed markers wins.
        chain.forEachIndexed { idx, dir ->
            val topMatched = matchedMarkers(dir, singleProjectPartition)
            // No project marker here, so keep climbing outward.
            if (topMatched.isEmpty()) return@forEachIndexed
            // A claim is every ecosystem set that shares at least one marker with this directory.
            val claims = ecosystemMarkerSets.filter { eco -> topMatched.any(eco::contains) }
            val claimMarkers = claims.flatten()
            // No ecosystem claim: this IS the project root.
            if (claimMarkers.isEmpty()) return dir
            val partition = partitionByPattern(claimMarkers)
            // Only this candidate and its ancestors are searched. For example, with `pom.xml` in
            // `a/b/c` and `a`, the chain `[a/b/c, a/b, a]` yields `a`. `dir` itself matched, so
            // the fallback applies only if the marker vanished meanwhile.
            return chain.subList(idx, chain.size).lastOrNull { matchesPartition(it, partition) } ?: dir
        }
        // No directory in the chain has any project marker.
        return null
    }

    /**
     * Whether [dir] itself contains any marker of [partition] (entry or glob match).
     * Unreadable directories count as no match.
     */
    private fun matchesPartition(dir: Path, partition: Partition): Boolean {
        // Plain names are checked first because each costs one `Files.exists`, cheaper than
        // listing the directory.
        if (partition.plain.any { Files.exists(dir.resolve(it)) }) return true
        // Without globs the directory listing is skipped entirely.
        if (partition.patterns.isEmpty()) return false
        // I/O failures while opening or iterating the listing yield false instead of propagating.
        return runCatching {
            Files.newDirectoryStream(dir).use { stream ->
                stream.any { e -> GlobMatcher.matchesAny(e.fileName.toString(), partition.patterns) }
            }
        }.getOrDefault(false)
    }

    /** List of marker names from [partition] present in `dir` (entry + glob matches). */
    private fun matchedMarkers(dir: Path, partition: Partition): List<String> {
        val entriesHit = partition.plain.filter { Files.exists(dir.resolve(it)) }
        // Globs are listed only when no plain marker hit, so a directory with a plain match never
        // reports its glob matches.
        if (entriesHit.isNotEmpty() || partition.patterns.isEmpty()) return entriesHit
        // `toSet` drops repeats when several entries match the same glob. An unreadable directory
        // yields an empty list.
        return runCatching {
            Files.newDirectoryStream(dir).use { stream ->
                stream.map { it.fileName.toString() }
                    .flatMap { name -> partition.patterns.filter { GlobMatcher.matchesAny(name, listOf(it)) } }
                    .toSet()
            }.toList()
        }.getOrDefault(emptyList())
    }

    /**
     * Ecosystem claims used by [findProjectRoot] for arbitration. Each set holds the marker
     * files that constitute one ecosystem's claim on a root.
     */
    private val ecosystemMarkerSets: List<Set<String>> = listOf(
        setOf("pom.xml"),
        setOf("Cargo.toml"),
        setOf("package.json"),
        setOf("build.gradle", "build.gradle.kts"),
        setOf("CMakeLists.txt"),
        setOf("meson.build"),
        setOf("xmake.lua"),
        setOf(".buckconfig"),
    )

    /** Parent of [this], or null at a filesystem root. */
    private fun Path.parent(): Path? = this.parent

    /**
     * Whether walking up beyond [this] is allowed: not a VCS boundary ([vcsCandidates]) and
     * not already a filesystem root.
     */
    private fun Path.isClimbable(vcsCandidates: Set<Path>): Boolean =
        this !in vcsCandidates && this.parent() != null
}
