/*
 * Reports the C and C++ standard levels that a project's CMake files set, and rewrites or inserts
 * those settings. fetchLevels reads the ordered CMake files, keeps those whose text may hold a
 * standard, and builds one LevelResponse per language. The first file with sites becomes the
 * source, and any other such files are listed in the note. formatLevel re-parses the target file's
 * text and either splices the new value into every existing site or inserts a set() block.
 */
package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.Splice

/// C/C++ standards from CMake: find every place a level is set in the CMake files, and when it is
/// set nowhere, offer inserting one.
class CMakeStandards : LevelSource {
    override val kinds = setOf("cmake")
    override val aliases = setOf("cpp", "c")

    override suspend fun fetchLevels(project: LevelContext): List<LevelResponse> {
        val sourceFile = PathUtils.join(project.projectDir, "CMakeLists.txt")
        // The root CMakeLists.txt plus every other CMakeLists.txt and .cmake file that is not ignored,
        // ordered root first, then by depth, then by path, and capped.
        val cmakePaths = project.resolveFiles()
            .filter { (it.substringAfterLast('/') == "CMakeLists.txt" || it.endsWith(".cmake")) && !IgnoredDirFilter.isIgnoredPath(it) && it != sourceFile }
        // False sorts before true, so the root comes first; then a path with fewer slashes
        // precedes a deeper one, and ties fall back to plain string order.
        val orderedCmake = (listOf(sourceFile) + cmakePaths)
            .sortedWith(compareBy({ it != sourceFile }, { it.count { c -> c == '/' } }, { it }))
            .take(80)
        val cmakeProjects = orderedCmake.mapNotNull { path ->
            val text = project.files.read(path) ?: return@mapNotNull null
            // The root is always kept so its languages can be read; other files lacking "STANDARD"
            // or "_std_" are dropped without parsing.
            val relevant = if (path == sourceFile || "STANDARD" in text || "_std_" in text) text else null
            relevant?.let { path to CmakeProject(it) }
        }
        val rootProject = cmakeProjects.firstOrNull { it.first == sourceFile }?.second
        // When the root file cannot be read, both C and CXX are assumed.
        val languages = rootProject?.getLanguages() ?: setOf("C", "CXX")
        return buildList {
            for (isCxx in listOf(true, false)) {
                val sites = cmakeProjects
                    .map { (path, project) -> path to project.findStandardSites(isCxx) }
                    .filter { it.second.isNotEmpty() }
                // C++ counts whenever CXX is declared, but C only in a pure-C project; with
                // languages {C, CXX} and no C sites, no C entry is produced.
                val relevant = if (isCxx) "CXX" in languages else "C" in languages && "CXX" !in languages
                if (sites.isEmpty() && !relevant) continue
                // Because cmakeProjects keeps the sorted order, the root's sites take precedence
                // over deeper files.
                val (file, siteList) = sites.firstOrNull() ?: (null to emptyList())
                val site = siteList.firstOrNull()
                // A value that is not a plain number leaves level null, so current falls back to
                // the raw site text.
                val level = site?.value?.toIntOrNull()?.let { StandardCatalog.byYear(isCxx, it) }
                val otherFiles = sites.drop(1).map { it.first }
                val notes = listOfNotNull(
                    "Set nowhere: the compiler's own default applies".takeIf { site == null },
                    "also set in ${otherFiles.joinToString(", ")}".takeIf { otherFiles.isNotEmpty() },
                ).joinToString("; ").ifEmpty { null }
                // Standards the toolchain offers for this language.
                val installed: Set<String>? = StandardCatalog.probeStandards(project, isCxx)
                val compiler = StandardCatalog.findCompilerName(project, isCxx)
                // When nothing is set, target falls back to the root CMakeLists.txt so a later
                // write has a file.
                add(LevelResponse(
                    key = if (isCxx) "cpp" else "c",
                    label = if (isCxx) "C++" else "C",
                    current = level?.let { std -> std.year.toString().padStart(2, '0') }
                        ?: site?.value,
                    currentLabel = level?.label ?: site?.value ?: "default",
                    sourceFile = file,
                    line = site?.line,
                    target = file ?: sourceFile,
                    options = StandardCatalog.buildOptions(isCxx, installed, compiler),
                    note = notes,
                ))
            }
        }
    }

    override fun formatLevel(response: LevelResponse, standardValue: String, text: String?): String {
        // Null text means the target file is absent, so nothing can be written.
        text ?: throw WriteException("${response.target} is not there to write the ${response.label} standard into.")
        val isCXX = response.key == "cpp"
        val project = CmakeProject(text)
        val sites = project.findStandardSites(isCXX)
        if (sites.isNotEmpty()) {
            // Every site is rewritten, not only the first.
            val edits = sites.map { it.splice(standardValue) }
            return Splice.spliceText(text, edits)
        }
        // Set nowhere: insert the setting at the offset the file yields, on a line of its own.
        val insertAt: Int = project.findProjectLineEnd(text.encodeToByteArray()) ?: 0
        val language = if (isCXX) "CXX" else "C"
        val required = "CMAKE_${language}_STANDARD_REQUIRED"

        val block = buildString {
            append("set(CMAKE_${language}_STANDARD $standardValue)\n")
            // The REQUIRED variable is added only when the file does not already set it.
            if (!project.hasSetVariable(required)) append("set($required ON)\n")
        }
        // The offset counts UTF-8 bytes, so the byte just before it is checked; at offset 0 or
        // right after a newline, no separating newline is needed.
        val startsNewLine = insertAt <= 0 || text.encodeToByteArray()[insertAt - 1] == '\n'.code.toByte()
        val prefix = if (startsNewLine) "" else "\n"
        return Splice.spliceText(text, listOf(Splice(insertAt, insertAt, "$prefix$block")))
    }
}
