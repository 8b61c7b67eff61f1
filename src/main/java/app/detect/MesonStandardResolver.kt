package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.Splice

/**
 * The C and C++ standards pinned in a meson.build's default_options.
 *
 * Detection reports the first entry; writing replaces every occurrence.
 */
class MesonStandardResolver : LevelSource {
    override val kinds = setOf("meson")
    override val aliases = setOf("cpp", "c")

    override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
        val file = PathUtils.join(context.projectDir, "meson.build")
        val text = context.files.read(file) ?: return emptyList()
        val meson = MesonProject(text)
        val languages = meson.argumentValues()
        // C++ is checked first, then C, and each gives at most one response.
        return listOf(true, false).mapNotNull { cpp ->
            val key = if (cpp) "cpp_std" else "c_std"
            val sites = meson.findOptionSites(key)
            // A language is reported when a site pins it or project() names it. C without a site
            // is skipped when cpp is also named.
            if (sites.isEmpty() && !if (cpp) "cpp" in languages else "c" in languages && "cpp" !in languages) {
                return@mapNotNull null
            }
            // Only the first site is reported. Later duplicates are rewritten on write but never
            // shown.
            val first = sites.firstOrNull()?.value
            val resolved = first?.let { StandardCatalog.findBySpelling(it) }
            val probed = StandardCatalog.probeStandards(context, cpp)
            val fixedCompiler = StandardCatalog.findCompilerName(context, cpp)
            // Options use GNU spellings when the current value resolved as a GNU dialect,
            // otherwise plain ones, each spelled as the compiler takes it.
            LevelResponse(
                key = if (cpp) "cpp" else "c",
                label = if (cpp) "C++" else "C",
                current = first,
                currentLabel = resolved?.first?.label ?: first ?: "default",
                sourceFile = if (sites.isEmpty()) null else file,
                line = sites.firstOrNull()?.line,
                target = file,
                options = StandardCatalog.buildOptionsSpelled(cpp, resolved?.second == true, probed, fixedCompiler),
                // Shown only when no site pins a standard.
                note = if (sites.isEmpty()) "Set nowhere: the compiler's own default applies" else null,
            )
        }
    }

    override fun formatLevel(response: LevelResponse, value: String, existing: String?): String {
        // A null [existing] means meson.build could not be read.
        val text = existing ?: throw WriteException("${response.target} is not there to write the ${response.label} standard into.")
        val meson = MesonProject(text)
        val key = if (response.key == "cpp") "cpp_std" else "c_std"
        val sites = meson.findOptionSites(key)
        // Every existing site gets the new value, so duplicate entries cannot disagree. A new
        // entry is added only when none exists.
        if (sites.isNotEmpty()) {
            return Splice.spliceText(text, sites.map { it.splice(value) })
        }
        val splice = meson.setOptionSplice(key, value)
            ?: throw WriteException("${response.target} has no project() to set the ${response.label} standard in.")
        return Splice.spliceText(text, listOf(splice))
    }
}
