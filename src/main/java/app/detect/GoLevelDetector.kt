package app.detect

import com.altatix.client.response.LevelOptionResponse
import com.altatix.client.response.LevelResponse
import com.altatix.projectmodel.level.LevelSite
import com.altatix.projectmodel.level.Splice

/** `go` — the `go` directive of `go.mod`. */
class GoLevelDetector : LevelSource {

  override val kinds: Set<String> = setOf("go")
  override val aliases: Set<String> = setOf("go")

  override suspend fun fetchLevels(context: LevelContext): List<LevelResponse> {
    val manifest = context.project.manifest
    val text = context.files.read(manifest) ?: return emptyList()
    val found = findGoSite(text)
    val sdks = context.source.findInstalls("go")
    val installed = sdks.mapNotNull { it.version }.maxOrNull()
    // The highest option is the installed Go 1.x minor, but never below 27. An installed 1.30
    // gives options up to 1.30, while 1.22, a major other than 1, or no SDK at all gives options
    // up to 1.27.
    val modernGo = maxOf(installed?.takeIf { it.major == 1 }?.parts?.getOrNull(1) ?: 0, 27)

    // Options run from Go 1.16 up to the installed minor, and at least up to 1.27.
    val options = (16..modernGo).map { minor ->
      val fits = installed?.let { v -> if (v.major <= 1) (v.parts.getOrNull(1) ?: 0) >= minor else true }
      // fits is null when no SDK is installed, which leaves the detail null. An installed major
      // above 1 counts as fitting every option.
      LevelOptionResponse(
        value = "1.$minor",
        label = "Go 1.$minor",
        supported = fits,
        description = when (fits) {
          true -> "Go $installed builds it"
          false -> "Go $installed is installed; go fetches go1.$minor itself unless GOTOOLCHAIN=local"
          null -> null
        },
      )
    }
    // current keeps only the minor of the go line, so "1.24.2" is reported as "1.24".
    return listOf(
      LevelResponse(
        key = "go",
        label = "Go",
        current = found?.value?.split('.')?.getOrNull(1)?.toIntOrNull()?.let { "1.$it" },
        currentLabel = found?.value?.let { "Go $it" } ?: "default",
        sourceFile = if (found != null) manifest else null,
        line = found?.line,
        target = manifest,
        options = options,
        note = if (found != null) null
        else "Set nowhere: go reads a go.mod without a go line as Go 1.16",
      ),
    )
  }

  override fun formatLevel(response: LevelResponse, version: String, text: String?): String {
    // A null text means the manifest could not be read, so there is nothing to splice into.
    if (text == null) throw WriteException("${response.target} is not there to write the Go version into.")
    val found = findGoSite(text)
    return if (found != null) {
      // A go line written with a patch part (`1.24.2`) keeps one: the new value gets `.0`.
      val wasPatch = found.value.count { it == '.' } >= 2
      // Only the version span is replaced, and the rest of go.mod stays byte for byte.
      Splice.spliceText(text, listOf(found.splice(if (wasPatch) "$version.0" else version)))
    } else {
      // No `go` line: add one after the file's `module` line.
      val module = runCatching { SyntaxParser.parse("gomod", text) }.getOrNull()
      val directive = module?.root?.children?.firstOrNull { it.type == "module_directive" }
      // A go.mod that fails to parse ends here too.
      if (module == null || directive == null) {
        throw WriteException("${response.target} has no module line to put the go line after.")
      }
      val at = TextLines.lineEnd(module.bytes, directive.end)
      // Start a new line first when the module line has no line break of its own.
      val blank = if (at > 0 && module.bytes[at - 1] != '\n'.code.toByte()) "\n" else ""
      // The leading "\n" leaves a blank line between the module line and the new go line.
      Splice.spliceText(text, listOf(Splice(at, at, "$blank\ngo $version\n")))
    }
  }

  /** The value of go.mod's `go` directive; null when the file doesn't parse or has no such line. */
  private fun findGoSite(text: String): LevelSite? {
    // A parse failure is treated the same as having no go line.
    val module = runCatching { SyntaxParser.parse("gomod", text) }.getOrNull() ?: return null
    // Only the first go directive is read or rewritten.
    val directive = module.root.children.firstOrNull { it.type == "go_directive" } ?: return null
    val value = directive.field("go_version") ?: return null
    return LevelSite(value.start, value.end, module.text(value), value.line)
  }

  companion object
}
