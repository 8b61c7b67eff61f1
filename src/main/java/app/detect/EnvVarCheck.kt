package app.detect

import com.altatix.client.response.CheckResponse
import com.altatix.projectmodel.machine.ShellProfiles
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * Flags a variable exported in the terminal that no longer points at a
 * working install, and a `GOROOT` whose directory is not the home of the
 * binary first on the terminal's PATH. Both are `weakens`.
 */
class EnvVarCheck(
    override val key: String,
    private val variable: String,
    private val tool: String,
    private val binary: String,
    private val impact: String,
) : Checker {

  override suspend fun check(context: ProjectContext): CheckResponse? {
    val variables = context.loadShellEnv()
    val exported = variables[variable] ?: return null
    if (exported.isBlank()) return null
    val installDir = Path.of(exported)
    val profiles = ShellProfiles.findPlace(context.host.home, variable)?.let { "${it.file} line ${it.line}" }
    val from = profiles?.let { " (set in $it)" } ?: ""

    // A missing install is reported first, so the GOROOT comparison only runs when the directory
    // holds the binary.
    if (!Files.isExecutable(installDir.resolve("bin/$binary"))) {
      return CheckResponse(
        key,
        "Your terminal's $variable",
        "mismatched",
        "weakens",
        "Your terminal's $variable is $exported$from, and there is no $tool there " +
          "any more, so $impact in a terminal fail. Builds here do not use it.",
      )
    }

    if (variable == "GOROOT") {
      // The binary first on PATH belongs to another home than the one
      // GOROOT names, so tools and standard library come from different
      // installs.
      val path = variables["PATH"].orEmpty()
      // Blank PATH entries are skipped and the first executable wins. With none, nothing is
      // flagged.
      val onPath = path.split(File.pathSeparatorChar)
        .filter(String::isNotBlank)
        .map { Path.of(it, binary) }
        .firstOrNull { Files.isExecutable(it) } ?: return null
      // Resolves symlinks, then climbs from bin/<binary> to the home: /usr/local/go/bin/go gives
      // /usr/local/go. An unresolvable path yields null and ends the check.
      fun canonical(go: Path): Path? =
        runCatching { go.toRealPath().parent.parent }.getOrNull()
      val home = canonical(onPath) ?: return null
      // GOROOT falls back to its own text when it cannot be resolved, and is compared against the
      // already resolved home.
      fun equal(a: Path, b: Path): Boolean =
        (runCatching { a.toRealPath() }.getOrDefault(a)) == b
      if (equal(installDir, home)) return null
      return CheckResponse(
        key,
        "Your terminal's GOROOT",
        "mismatched",
        "weakens",
        "Your terminal's GOROOT is $exported$from, but the go first on its PATH is " +
          "the one in $home, so go mixes one version's tools with another's standard library. " +
          "Unset GOROOT: go finds its own.",
      )
    }
    return null
  }
}
