package app.detect

import com.altatix.projectmodel.nativebuild.AutotoolsProgram

/**
 * Source-tree facts for a classic Autotools project rooted at [projectDir]: its bootstrap and
 * out-of-tree configure commands, the `make` arguments, its Makefile.am files and the programs
 * they declare.
 */
class AutotoolsProject(private val projectDir: String) {
    /** The out-of-tree build directory configure writes into and make runs from. */
    val buildDir: String get() = PathUtils.join(projectDir, "build")

    fun hasConfigure(p: PathUtils): Boolean = p.exists(PathUtils.join(projectDir, "configure"))
    fun hasConfigStatus(p: PathUtils): Boolean = p.exists("$buildDir/config.status")

    /**
     * The command that produces `./configure`: null when the project ships a `configure` script
     * itself, the first conventional bootstrap script found, or `autoreconf --install` when no
     * such script exists.
     */
    fun bootstrapCommand(p: PathUtils): List<String>? {
        if (hasConfigure(p)) return null
        val script = bootstrapScripts.firstOrNull { p.exists(PathUtils.join(projectDir, it)) } ?: return listOf("autoreconf", "--install")
        // A script that is not executable is run through sh.
        return if (p.isExecutable(PathUtils.join(projectDir, script))) listOf("./$script") else listOf("sh", script)
    }

    /** The concrete `mkdir -p build`, `cd build`, `../configure` sequence for this project. */
    fun configureCommands(p: PathUtils): List<List<String>> {
        // The path is relative because it runs after `cd build`. A configure that is not
        // executable is run through sh.
        val script = if (p.isExecutable(PathUtils.join(projectDir, "configure"))) listOf("../configure") else listOf("sh", "../configure")
        return listOf(listOf("mkdir", "-p", "build"), listOf("cd", "build"), script)
    }

    /** The `make` arguments that run from the build directory, optionally for a specific target. */
    fun makeCommand(target: String? = null): List<String> = listOf("-C", "build") + listOfNotNull(target)

    /**
     * Makefile.am files of this project that do not belong to a nested configure.ac/configure.in
     * subproject, shallowest first, then by path.
     */
    fun listMakefileSources(p: PathUtils): List<String> {
        val makefiles = p.listFiles(projectDir).filter { path: String -> path.substringAfterLast('/') == "Makefile.am" }
        // Requiring a '/' skips the project's own top-level configure.ac, so only nested
        // subprojects remove their Makefile.am files.
        val nestedRoots = p.listFiles(projectDir)
            .filter { path: String -> path.substringAfterLast('/') in configureFileNames && path.contains('/') }
            .map { path: String -> PathUtils.parentDir(path) }
        return makefiles
            .filter { makefile: String -> nestedRoots.none { root: String -> makefile.startsWith("$root/") } }
            .sortedWith(compareBy<String> { makefile -> makefile.count { it == '/' } }.thenBy { it })
            .map { makefile: String ->
                PathUtils.join(projectDir, makefile)
            }
    }

    /** Programs declared by `<binDir>_PROGRAMS` in the project's Makefile.am files. */
    fun findPrograms(p: PathUtils): List<AutotoolsProgram> =
        listMakefileSources(p)
            .flatMap { makefile ->
                val content = p.read(makefile) ?: return@flatMap emptyList()
                // A Makefile.am that fails to parse adds no programs, and the rest of the scan
                // still runs.
                val assignments = runCatching { MakeAssignmentParser.parse(content) }.getOrNull() ?: return@flatMap emptyList()
                // Makes the directory relative to projectDir so it can go under build: with
                // projectDir "proj", "proj/src/Makefile.am" gives "src" and the path
                // "build/src/foo". Empty segments are dropped, so a top-level Makefile.am gives
                // "build/foo".
                val dir = PathUtils.parentDir(makefile).let { if (projectDir.isEmpty()) it else it.removePrefix(projectDir).removePrefix("/") }
                assignments.flatMap { assignment ->
                    // Only `<dir>_PROGRAMS` variables with a known prefix, not shell-assigned (`!=`) ones.
                    val binDir = if (assignment.operator == "!=") {
                        null
                    } else {
                        assignment.name.removeSuffix("_PROGRAMS")
                            .takeIf { assignment.name.endsWith("_PROGRAMS") && it in programDirs }
                    }
                    binDir?.let { dirKey: String ->
                        assignment.words
                            .map { word: String -> word.removeSuffix("\$(EXEEXT)") }
                            .filter { word: String -> word.isNotEmpty() && '$' !in word && '@' !in word }
                            .map { program: String ->
                                AutotoolsProgram(
                                    program,
                                    dirKey,
                                    listOf("build", dir, program).filter { it.isNotEmpty() }.joinToString("/"),
                                    makefile,
                                    assignment.line,
                                )
                            }
                    }.orEmpty()
                }
            }
            .distinctBy { program -> program.path }

    companion object Rules {
        /** Autoconf input file names, including the legacy `configure.in` spelling. */
        val configureFileNames = setOf("configure.ac", "configure.in")

        /** Exactly [configureFileNames] plus the generated `configure` script itself. */
        val configureNamesWithConfigure = configureFileNames + "configure"

        /**
         * Order matters, because the first script that exists is used.
         */
        private val bootstrapScripts = listOf("autogen.sh", "bootstrap", "bootstrap.sh")

        /** The `_PROGRAMS` prefixes whose programs are collected. */
        private val programDirs = setOf("bin", "sbin", "libexec", "noinst", "check")

        /**
         * Whether [path] is the top-level Autotools input of its directory. A `configure` only
         * counts when it has a sibling `Makefile.in` and no sibling `configure.ac`/`configure.in`,
         * a `configure.in` yields to a sibling `configure.ac`, and no ancestor directory may hold
         * an Autotools input of its own.
         */
        fun isBuildInput(path: String, p: PathUtils): Boolean {
            val parent = PathUtils.parentDir(path)
            val fileName = path.substringAfterLast('/')
            if (fileName == "configure" &&
                (!p.exists(PathUtils.join(parent, "Makefile.in")) || configureFileNames.any { p.exists(PathUtils.join(parent, it)) })
            ) {
                return false
            }
            if (fileName == "configure.in" && p.exists(PathUtils.join(parent, "configure.ac"))) {
                return false
            }
            // A path is rejected if any ancestor after the first entry holds its own configure.ac
            // or configure.in, or a configure next to a Makefile.in.
            return p.ancestors(parent)
                .drop(1)
                .all { ancestor: String ->
                    configureNamesWithConfigure.none { name: String -> isConfigureInput(PathUtils.join(ancestor, name), p) }
                }
        }

        /**
         * A bare `configure` with no sibling Makefile.in is not treated as an Autotools input.
         */
        private fun isConfigureInput(path: String, p: PathUtils): Boolean =
            p.exists(path) && (path.substringAfterLast('/') != "configure" || p.exists(PathUtils.join(PathUtils.parentDir(path), "Makefile.in")))
    }
}
