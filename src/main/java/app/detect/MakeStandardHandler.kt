package app.detect

import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.Splice

/**
 * The level of a C/C++ project built by a Makefile: which `-std=` each compilation sets.
 *
 * A C or C++ project has no standard in a manifest. The standard is passed to the compiler
 * through a flag variable of the Makefile, so this reads those flags and shows them plainly.
 *
 * Where the levels live:
 *
 *  1. In the Makefile. A `CXXFLAGS = … -std=c++17 …` assignment. Writable.
 *  2. Nowhere. Then the compiler's own default standard applies, and that is stated rather
 *     than left blank.
 *
 * Only literal flag assignments are read: a standard that comes from a nested Make variable
 * (`CXXFLAGS = $(MY_FLAGS)`) or another file is not resolved.
 */
class MakeStandardHandler : LevelSource {
    override val kinds = setOf("make")
    override val aliases = setOf("cpp", "c")

    override suspend fun fetchLevels(
        context: LevelContext,
    ): List<LevelResponse> {
        val makefile = context.project.manifest
        // A manifest that cannot be read yields no rows at all, not even ones for the compiler's
        // default.
        val text = context.files.read(makefile) ?: return emptyList()
        val parser = MakeFlagParser(text)

        // A file name without a dot contributes "", which matches no language.
        val extensions = context.resolveFiles().map { it.substringAfterLast('.', "") }.toSet()
        val hasCxx = extensions.any { it in LanguageFlagResolver.cppExtensions }

        // One row per language: C++ and C each have their own flag variable. A row is shown
        // when its variable sets a standard or the language is present; C counts as present
        // only when there are C sources and no C++ sources.
        val out = mutableListOf<LevelResponse>()
        // C++ is handled first, so its row always comes before the C row.
        for (cxx in listOf(true, false)) {
            val sites = parser.sitesFor(flagVariable(cxx))
            val present = if (cxx) hasCxx else ("c" in extensions && !hasCxx)
            if (sites.isEmpty() && !present) continue
            // Only the first site is shown. A later -std= for the same variable may differ, but
            // formatLevel rewrites all of them.
            val site = sites.firstOrNull()
            val spelling = site?.value
            // With no catalog match, spelledWithCxx is false and the label falls back to the raw
            // spelling.
            val known = spelling?.let { StandardCatalog.findBySpelling(it) }
            val key = if (cxx) "cpp" else "c"
            val language = if (cxx) "C++" else "C"
            // The canonical label (`c++17`) identifies the standard whatever spelling the
            // Makefile happened to use; an unknown value is shown exactly as written.
            val label = known?.first?.label ?: spelling ?: "default"

            out +=
                LevelResponse(
                    key = key,
                    label = language,
                    current = spelling,
                    currentLabel = label,
                    sourceFile = if (sites.isNotEmpty()) makefile else null,
                    line = site?.line,
                    target = makefile,
                    options =
                        StandardCatalog.buildOptionsSpelled(
                            cpp = cxx,
                            gnu = known?.second == true,
                            supported = StandardCatalog.probeStandards(context, cxx),
                            hint = StandardCatalog.findCompilerName(context, cxx),
                        ),
                    note =
                        if (sites.isEmpty()) {
                            "Set nowhere: the compiler's own default applies"
                        } else {
                            "-std= in ${flagVariable(cxx)}"
                        },
                )
        }
        return out
    }

    override fun formatLevel(
        response: LevelResponse,
        standard: String,
        text: String?,
    ): String {
        // Without the file's text there is nowhere to write, so this fails instead of creating a
        // Makefile.
        val file = text ?: throw WriteException("${response.target} is not there to write the ${response.label} standard into.")
        // Any key other than "cpp" writes to CFLAGS.
        val variable = flagVariable(response.key == "cpp")
        val parser = MakeFlagParser(file)

        // The span is the standard itself, so we write back exactly where the scanner found it,
        // not a `-std=` anchor and not a whole assignment.
        val sites = parser.sitesFor(variable)
        if (sites.isNotEmpty()) {
            // Every site gets the same standard, so repeated -std= flags agree after a write. The
            // offsets come from parsing this same text.
            return Splice.spliceText(file, sites.map { it.splice(standard) })
        }

        // Nothing set anywhere → append a `+=` assignment of the flag.
        return TextLines.ensureTrailingNewline(file) + "$variable += -std=$standard" + "\n"
    }

    /**
     * C++ and C are kept apart because each has its own flag variable.
     */
    private fun flagVariable(cxx: Boolean): String = if (cxx) "CXXFLAGS" else "CFLAGS"
}
