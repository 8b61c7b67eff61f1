package app.detect

import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.Splice
import com.altatix.projectmodel.version.Version

/**
 * The Swift levels of a package: the tools version (the swift-tools-version line of the manifest) and the
 * Swift language mode.
 *
 * The **tools version** is read against the installed swiftc: a version newer than it is not available.
 *
 * The **language mode** offers the modes **this swiftc actually takes**, read from the list of valid
 * arguments it prints back when handed a mode it does not know.
 *
 * Mode 6 and up is not available where the tools version is older than 6.
 */
class SwiftLanguageLevels : LevelSource {

	override val kinds = setOf("swift")

	override val aliases = setOf("swift-tools", "swift")

	override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
		val manifest = context.project.manifest
		// An unreadable manifest yields no levels at all.
		val text = context.files.read(manifest) ?: return emptyList()
		val document = PackageManifest(text)
		val compiler = context.source.resolvePath("swiftc")
		// Stays null when swiftc is not found or prints no version, so tools options carry no
		// availability verdict rather than false.
		val installed = compiler?.let { context.runner.run(it, listOf("--version")) }?.let { parseVersion(it) }
		// A mode swiftc does not know makes it list the ones it does
		val installedModes = compiler?.let { context.runner.run(it, listOf("-language-mode", "wtfcode-probe", "-parse", "-")) }?.let { parseModes(it) }

		val toolsSite = document.toolsVersionSite()
		val pinVersion = toolsSite?.value?.let { Version.parse(it) }
		// The last 6.x tools version offered: the installed Swift 6 minor, but at least 6.4
		val newestMinor = maxOf(installed?.takeIf { it.major == 6 }?.parts?.getOrNull(1) ?: 0, 4)

		val modeSite = document.swiftVersionSite()
		// An empty value counts as unset; the mode then follows the tools major: 6.x gives "6",
		// 5.x gives "5", anything else "4".
		val currentMode = modeSite?.value?.ifEmpty { null }
			?: pinVersion?.let { if (it.major >= 6) "6" else if (it.major == 5) "5" else "4" }

		// The tools list is 5.0 to 5.10, then 6.0 to 6.newestMinor; with Swift 6.1 installed that
		// is 6.0 to 6.4, and with 6.7 it runs to 6.7.
		val toolsLevel = toolsSite?.let { site ->
			val options = ((0..10).map { minor -> "5.$minor" } + (0..newestMinor).map { minor -> "6.$minor" }).map { offered ->
				val available = installed?.let { Version.parse(offered)!! <= it }
				LevelOptionResponse(
					offered,
					"Tools $offered",
					available,
					available?.let { if (it) "Swift $installed reads it" else "Needs Swift $offered; $installed is installed" },
				)
			}
			LevelResponse(
				"swift-tools",
				"Swift tools",
				site.value,
				"Tools ${site.value}",
				manifest,
				site.line,
				manifest,
				options,
			)
		}

		val languageMode = LevelResponse(
			"swift",
			"Swift language mode",
			currentMode,
			currentMode?.let { "Swift $it" } ?: "default",
			modeSite?.let { manifest },
			modeSite?.line,
			manifest,
			(installedModes ?: DEFAULT_MODES).map { m ->
				val needsSixTools = (Version.parse(m)?.major ?: 0) >= 6 && (pinVersion == null || pinVersion.major < 6)
				LevelOptionResponse(
					m,
					"Swift $m",
					if (needsSixTools) false else installedModes?.contains(m),
					if (needsSixTools) "Needs swift-tools-version 6.0 or newer"
					else installedModes?.let { if (it.contains(m)) "swiftc takes it" else "This swiftc does not take it" },
				)
			},
			if (modeSite == null) "Set nowhere: the tools version's own mode applies" else null,
		)

		// The tools level is left out when the manifest has no swift-tools-version line.
		return listOfNotNull(toolsLevel, languageMode)
	}

	override fun formatLevel(response: LevelResponse, value: String, text: String?): String {
		val body = text ?: throw WriteException("${response.target} is not there to write the ${response.label} into.")
		val document = PackageManifest(body)
		if (response.key == "swift-tools") {
			val site = document.toolsVersionSite() ?: throw WriteException("${response.target} no longer starts with its swift-tools-version line.")
			return Splice.spliceText(body, listOf(site.splice(value)))
		}

		// A mode list already in the manifest is replaced in place
		val site = document.swiftVersionSite()
		if (site != null) {
			// The whole existing list becomes a list holding only the chosen mode.
			return Splice.spliceText(body, listOf(Splice(site.start, site.end, "[${PackageManifest.formatVersion(value)}]")))
		}

		// Otherwise the setting is added under the name the tools version knows
		val tools = document.toolsVersionSite()?.value?.let { Version.parse(it) }
		// A missing or unparseable tools version counts as older than 6, so the older setting name
		// is used.
		val modernTools = tools?.let { it.major >= 6 } ?: false
		val splice = document.addSplice(if (modernTools) "swiftLanguageModes" else "swiftLanguageVersions", value) ?: throw WriteException("${response.target} makes no Package to set the mode in.")
		return Splice.spliceText(body, listOf(splice))
	}

	/** The modes listed in swiftc's "valid arguments to" diagnostic, or null when it lists none. */
	private fun parseModes(text: String): List<String>? = text.lineSequence()
		.firstOrNull { it.contains("valid arguments to") }
		?.substringAfter(" are ")
		?.split(',', ' ')
		?.map { it.trim().removeSurrounding("'") }
		?.filter { mode -> mode.isNotEmpty() && mode != "and" && mode.all { it.isDigit() || it == '.' } }
		?.ifEmpty { null }

	private fun parseVersion(text: String): Version? = text.lineSequence().firstNotNullOfOrNull { line ->
		line.substringAfter("Swift version ", "").takeIf { it.isNotEmpty() }?.let { Version.parse(it) }
	}

	companion object {
		/** The modes offered when swiftc could not be asked. */
		private val DEFAULT_MODES = listOf("4", "4.2", "5", "6")
	}

}
