package app.detect

import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/**
 * Python: `requires-python`, Poetry's `python`, and the targets tools read for their own sake
 * (ruff's `target-version`, mypy's `python_version`, pyright's `pythonVersion`, ty's
 * `python-version`, pyrefly's `python-version`), read from `pyproject.toml`, against the
 * `.python-version` file.
 */
class PythonLevelSource : LevelSource {

    override val kinds: Set<String> = setOf("python")

    override val aliases: Set<String> = setOf("python")

    override suspend fun fetchLevels(project: LevelContext): List<LevelResponse> {
        val pyprojectFile = PathUtils.join(project.projectDir, "pyproject.toml")
        val pyproject = project.files.read(pyprojectFile)
        val versionFile = PathUtils.join(project.projectDir, ".python-version")
        // A .python-version with no valid 3.x line counts as absent.
        val versionSite = project.files.read(versionFile)?.let(PythonVersionParser::parseVersionFile)
        if (pyproject == null && versionSite == null) {
            return emptyList()
        }
        val toml = pyproject?.let(::TomlLevelParser)
        // The first declared site leads; any others are only listed in the notice.
        val versionSites = toml?.let(::collectVersionSites).orEmpty()
        val found = versionSites.firstOrNull()
        // A requires-python without a usable 3.x lower bound blocks adding a new one.
        val requiresPython = toml?.findStringSite(projectTable, listOf("requires-python")) != null

        // Only installed Python 3 versions are considered.
        val installed = project.source.findInstalls("python", project.files.root().resolve(project.projectDir))
        // Installs without a readable version are dropped.
        val readable = installed.mapNotNull { it.version }.filter { it.major == 3 }
        // Offer every minor from 3.8 up to the newest installed one, and at least up to 3.15.
        val newestInstalled = readable.maxOfOrNull { it.parts.getOrElse(1) { 0 } }
        // The floor of 15 keeps the list at 3.8 through 3.15 even when only older or no
        // interpreters are found. With 3.16 installed, the list runs 3.8 through 3.16.
        val newest = maxOf(newestInstalled ?: 0, 15)
        val options = (8..newest).map { minor ->
            val installedHere = readable.filter { it.parts.getOrElse(1) { 0 } >= minor }.maxOrNull()
            // An option is available when some installed 3.x is at least that minor. With no
            // readable install, availability is null (unknown) rather than false.
            LevelOptionResponse(
                value = "3.$minor",
                label = "Python 3.$minor",
                supported = if (readable.isEmpty()) null else installedHere != null,
                description = when {
                    installedHere != null -> "Python $installedHere is installed"
                    readable.isNotEmpty() -> "No Python 3.$minor or newer is installed"
                    else -> null
                },
            )
        }

        // .python-version is used only when pyproject.toml declares no usable site, even if that
        // file exists.
        if (found == null && versionSite != null) {
            // Only a .python-version pin is declared.
            val currentMinor = parseMinorVersion(versionSite)?.let { "3.$it" }
            return listOf(LevelResponse(
                key = "python",
                label = "Python",
                current = currentMinor,
                currentLabel = "Python ${currentMinor ?: versionSite.value}",
                sourceFile = versionFile,
                line = versionSite.line,
                target = versionFile,
                options = options,
                note = null,
            ))
        }
        return listOf(LevelResponse(
            key = "python",
            label = "Python",
            current = found?.second?.let(::parseMinorVersion)?.let { "3.$it" },
            currentLabel = found?.second?.let { "Python ${parseMinorVersion(it)?.let { m -> "3.$m" } ?: it.value}+" }
                ?: "any",
            sourceFile = if (found != null) pyprojectFile else null,
            line = found?.second?.line,
            // Without a declared site, requires-python can only be added to an existing [project]
            // table that does not already set one.
            target = if (found != null) pyprojectFile
                     else if (toml?.hasTable(projectTable) == true && !requiresPython) pyprojectFile
                     else null,
            options = options,
            note = when {
                // An unusable requires-python takes priority over the table checks, matching the
                // write refusal in formatLevel.
                found == null && requiresPython ->
                    "requires-python sets no lower bound that can be changed safely here"
                found == null && toml?.hasTable(projectTable) == true ->
                    "Set nowhere: any Python may install it. Choosing adds requires-python"
                found == null ->
                    "Set nowhere, and pyproject.toml has no [project] table to add requires-python to"
                // Lists the other site names, for example "also mypy, pyright".
                versionSites.size > 1 -> versionSites.drop(1).joinToString(", ", "also ") { it.first }
                else -> null
            },
        ))
    }

    override fun formatLevel(response: LevelResponse, version: String, content: String?): String {
        if (content == null) {
            throw WriteException("${response.target} is not there to write the Python version into.")
        }

        // A .python-version target has its pinned version replaced in place.
        if (response.target?.substringAfterLast('/') == ".python-version") {
            val versionSite = PythonVersionParser.parseVersionFile(content)
                ?: throw WriteException("${response.target} does not contain a Python 3 version to update.")
            return Splice.spliceText(content, listOf(versionSite.splice(version)))
        }

        val toml = TomlLevelParser(content)
        val versionSites = collectVersionSites(toml)
        // Every declared site is rewritten, not only the leading one, so the targets stay in step.
        if (versionSites.isNotEmpty()) {
            // ruff's target is written without the dot (py312).
            return Splice.spliceText(content, versionSites.map { (name, site) ->
                val text = if (name in ruffNames) version.replace(".", "") else version
                site.splice(text)
            })
        }
        // A requires-python without a usable lower bound is not overwritten.
        if (toml.findStringSite(projectTable, listOf("requires-python")) != null) {
            throw WriteException("${response.target} already sets requires-python without a lower bound.")
        }
        // requires-python is inserted into the [project] table.
        val insertBefore = toml.findLineNumber(projectTable, listOf("version", "name"))
            ?: throw WriteException("${response.target} has no [project] table to add requires-python to.")
        // Start on a new line when the insertion point does not follow a line break.
        val ending = if (insertBefore > 0 && toml.toBytes()[insertBefore - 1] != '\n'.code.toByte()) "\n" else ""
        // insertBefore is a byte offset, matching the byte check on the previous character.
        return Splice.spliceText(content, listOf(
            Splice(
                insertBefore,
                insertBefore,
                "${ending}requires-python = \">=$version\"\n",
            )
        ))
    }

    /**
     * Every declared Python target, in priority order: `requires-python` first, then the poetry
     * and tool tables.
     */
    private fun collectVersionSites(toml: TomlLevelParser): List<Pair<String, LevelSite>> {
        return listOfNotNull(
            toml.findStringSite(projectTable, listOf("requires-python"))
                ?.let(::findPython3Site)?.let { "requires-python" to it },
            toml.findStringSite(listOf("tool", "poetry", "dependencies"), listOf("python"))
                ?.let(::findPython3Site)?.let { "Poetry's python" to it },
            // ruff spells the target as py311; only the digits after "py" form the site.
            toml.findStringSite(listOf("tool", "ruff"), listOf("target-version"))
                ?.takeIf { it.value.startsWith("py3") && it.value.length >= 4 && it.value.drop(3).all { c -> c in '0'..'9' } }
                ?.let { it.copy(it.start + "py".length, it.end, it.value.removePrefix("py"), it.line, "") }
                ?.let { "ruff" to it },
            toml.findStringSite(listOf("tool", "mypy"), listOf("python_version"))?.let { "mypy" to it },
            toml.findStringSite(listOf("tool", "pyright"), listOf("pythonVersion"))?.let { "pyright" to it },
            toml.findStringSite(listOf("tool", "ty", "environment"), listOf("python-version"))?.let { "ty" to it },
            toml.findStringSite(listOf("tool", "pyrefly"), listOf("python-version"))?.let { "pyrefly" to it },
        )
    }

    /** The 3.x portion of a requires-python constraint such as ">=3.11,<4". */
    private fun findPython3Site(site: LevelSite): LevelSite? {
        var offset = 0
        for (part in site.value.split(',')) {
            val trimmed = part.trimStart()
            // "~=" is listed before "~" so it is not read as "~" followed by "=3.x". Operators
            // such as "<" are never matched, so upper bounds are skipped.
            val operator = constraintOperators.firstOrNull { trimmed.startsWith(it) }
            if (operator != null) {
                val afterOperator = trimmed.removePrefix(operator).trimStart()
                val version = afterOperator
                    .takeWhile { it.isDigit() || it == '.' }
                    .trimEnd('.')
                // Needs at least a minor after "3."; "3" alone or "4.0" is passed over for the
                // next part.
                if (version.startsWith("3.")) {
                    // Counts the characters from the start of this part to the version: leading
                    // blanks, the operator, then blanks after it. For " >= 3.9" that is 1 + 2 + 1
                    // = 4. With offset 3 (after "<4,"), the version in "<4, >= 3.9" starts 7
                    // characters in.
                    val consumed = part.length - trimmed.length + operator.length +
                        (trimmed.length - operator.length - afterOperator.length)
                    // Site offsets are UTF-8 byte offsets, so the character prefix is measured in
                    // bytes before being added to site.start.
                    val start = site.start + site.value.substring(0, offset + consumed)
                        .toByteArray(Charsets.UTF_8).size
                    // The version holds only digits and dots, so its character length equals its
                    // byte length.
                    return LevelSite(start, start + version.length, version, site.line)
                }
            }
            // The extra 1 accounts for the comma removed by split.
            offset += part.length + 1
        }
        return null
    }

    private fun parseMinorVersion(site: LevelSite): Int? {
        val value = site.value
        // Dotted values give the second part ("3.12" gives 12). The undotted ruff digits lose
        // their leading 3 ("311" gives 11). A bare "3" gives null.
        return if ('.' in value) value.split('.').getOrNull(1)?.toIntOrNull() else
            value.removePrefix("3").toIntOrNull()
    }

    companion object PythonVersionParser {
        private val projectTable = listOf("project")

        // Prefixes a .python-version entry may carry before the version.
        private val installPrefixes = listOf("cpython-", "python-")

        // Tools whose target is written without the dot.
        private val ruffNames = setOf("ruff")

        // Operators whose version is taken as the lower bound.
        private val constraintOperators = listOf(">=", "~=", "==", "^", "~")

        fun parseVersionFile(text: String): LevelSite? {
            var offset = 0
            var lineNumber = 1
            // Using <= lets empty text run once and then stop at the break.
            while (offset <= text.length) {
                val lineEnd = text.indexOf('\n', offset).let { if (it == -1) text.length else it }
                // A '#' starts a comment. The '\r' of CRLF endings is removed first.
                val rawLine = text.substring(offset, lineEnd).trimEnd('\r').substringBefore('#')
                val leading = rawLine.indexOfFirst { !it.isWhitespace() }
                if (leading >= 0) {
                    val trimmed = rawLine.substring(leading).trimEnd()
                    val prefix = installPrefixes.firstOrNull {
                        // The prefix is matched without case, so "CPython-3.12.1" yields "3.12.1".
                        trimmed.startsWith(it, ignoreCase = true)
                    }.orEmpty()
                    val version = trimmed.substring(prefix.length)
                    if (isPython3Version(version)) {
                        // The start is a byte offset: it skips the text before the line, the
                        // leading blanks and any prefix.
                        val start = text.substring(0, offset + leading + prefix.length)
                            .toByteArray(Charsets.UTF_8).size
                        val length = version.toByteArray(Charsets.UTF_8).size
                        return LevelSite(start, start + length, version, lineNumber)
                    }
                }
                if (lineEnd == text.length) break
                offset = lineEnd + 1
                lineNumber++
            }
            return null
        }

        private fun isPython3Version(version: String): Boolean {
            val parts = version.split('.')
            // Accepts "3.12" or "3.12.1". Rejects "3", "3.12.0a1" and "3.13t".
            return parts.size in 2..3 &&
                parts[0] == "3" &&
                parts.drop(1).all { it.isNotEmpty() && it.all(Char::isDigit) }
        }
    }
}
