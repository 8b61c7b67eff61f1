package app.detect

import com.altatix.client.response.EnvironmentResponse
import com.altatix.client.response.FacetResponse
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.rust.RustPin
import com.altatix.projectmodel.rust.RustupRelease
import com.altatix.projectmodel.version.Version
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.toml.TomlMapper

/**
 * Inspects a Rust project's environment.
 *
 * Reads the project's own pin from the ancestor walk — a `rust-toolchain.toml` or legacy
 * single-line `rust-toolchain`, and the MSRV (`rust-version`) from `Cargo.toml` — then checks
 * whether `rustup` and Rust are available and whether the installed Rust fits what the project
 * imposes.
 */
class RustEnvironmentChecker : Check{
  override val kinds: Set<String> = setOf("cargo")

  override suspend fun fetchEnvironment(context: ProjectContext): EnvironmentResponse {
    val dir = context.project.dir

    val pin = findRustPin(dir, context)
    val msrv = findMsrv(dir, context)
    val request = ToolRequest("rust", "Rust", msrv)
    val installs = request.resolve(context)

    // With no install script for the host, the rustup check carries no fix.
    val rustupInstallScript = RustupRelease.hostInstallScript()
    val checks = buildList {
      add(
        ProgramCheck(
          key = "rustup",
          category = "rustup",
          binaryNames = listOf("cargo"),
          hint = "Rust is not installed (no cargo), so nothing of it builds.",
          fix =
            rustupInstallScript?.let { ShellFix.fixForShell("Install Rust", dir, it) }
        )
      )

      add(
        if (pin != null) RustToolchainCheck(pin, dir, setOf("rustup"))
        // no project file pins a toolchain, fall back to the resolved Rust
        else
          FullCheck(
            key = "toolchain",
            request = request,
            fix =
              ShellFix.fixForCommand("Update Rust", dir, "rustup", "update"),
            impact = "weakens",
            note = "rustup update brings a newer one",
            dependsOn = setOf("rustup")
          ),
      )
    }

    val results = checkAll(context, checks)
    // When no result has this key, the facets report "unknown".
    val toolchainCheck = results.firstOrNull { it.key == "toolchain" }

    val facets = buildList {
      add(
        FacetResponse(
          id = "rust",
          label = "Rust",
          version = pin?.channel ?: installs.chosenInstall?.version?.toString(),
          required = null,
          state = toolchainCheck?.state ?: "unknown",
          sourceFile = pin?.evidence?.file,
          sourceLine = pin?.evidence?.line,
          via = if (pin != null) "pinned" else installs.chosenInstall?.source
        )
      )
      // the rust version imposed by the project, if any
      msrv?.let {
        add(
          FacetResponse(
            id = "rust-version",
            label = "rust-version",
            version = it.value.text,
            required = it.value.text,
            state = if (installs.isChosenFit) "ready" else "mismatched",
            sourceFile = it.evidence.file,
            sourceLine = it.evidence.line,
          )
        )
      }
      // if there is a toolchain pin and it imposes some targets
      if (pin != null) {
        // Legacy pins always carry empty targets, so they never add this facet.
        pin.targets?.takeIf { it.isNotEmpty() }?.let { targets ->
          add(
            FacetResponse(
              id = "targets",
              label = "Targets",
              version = targets.joinToString(", "),
              required = null,
              state = toolchainCheck?.state ?: "unknown",
              sourceFile = pin.evidence.file,
              sourceLine = pin.evidence.line,
            )
          )
        }
      }
    }

    return EnvironmentResponse(
      projectId = context.project.id,
      facets = facets,
      choice = installs.toResponse(request),
      checks = results
    )
  }

  /**
   * Find the toolchain pinned by `toolchain.channel` in `rust-toolchain.toml`, or by the
   * single-line legacy `rust-toolchain` file.
   */
  private fun findRustPin(dir: String, context: ProjectContext): RustPin? {
    for (d in context.paths.ancestors(dir)) {
      // Within one directory `rust-toolchain.toml` is tried first, and the first usable pin found
      // in the walk wins.
      for (name in listOf("rust-toolchain.toml", "rust-toolchain")) {
        val file = PathUtils.join(d, name)
        val text = context.paths.read(file) ?: continue
        val toolchain = runCatching { tomlMapper.readTree(text).path("toolchain") }.getOrNull()
        // A parse failure or a missing `[toolchain]` table both fall back to the legacy form, so a
        // plain-text file is still read under either name.
        if (toolchain?.isObject != true) {
          // legacy single-line form
          val words = text.trim()
          // Only a non-empty, single-line text without '[' counts as a legacy pin, e.g. "stable"
          // or "1.75.0"; broken TOML with a table header is rejected here.
          if (words.isNotEmpty() && '\n' !in words && '[' !in words) return RustPin(
            channel = words,
            components = emptyList(),
            targets = emptyList(),
            evidence = Evidence(file = file, line = 1, why = name)
          )
          // A file that is neither form is skipped, and the search goes on to the next name and
          // then the next ancestor.
          continue
        }
        // A toolchain table without a string channel does not stop the walk; a later file may
        // still pin one.
        val channel = toolchain.path("channel").takeIf { it.isString }?.asString() ?: continue
        return RustPin(
          channel = channel,
          components = readStringList(toolchain, "components"),
          targets = readStringList(toolchain, "targets"),
          evidence = Evidence(
            file,
            TomlTree.PARSER.parse(text)?.lineOf(listOf("toolchain"), "channel"),
            name
          )
        )
      }
    }
    return null
  }

  private fun readStringList(node: JsonNode, key: String): List<String> {
    val node = node.path(key)
    // A missing key yields an empty list, and non-string entries are dropped.
    return if (node.isArray) node.values().filter { it.isString }
      .map { it.asString() } else emptyList()
  }

  /**
   * Find the MSRV (`rust-version`) pinned by Cargo and its evidence, tracing it through the
   * ancestor chain the same way `rust-toolchain.toml` is found: the first `Cargo.toml` in that
   * walk declaring one wins, whether from `[package]` or `[workspace.package]`.
   */
  private fun findMsrv(dir: String, context: ProjectContext): Decided<VersionSpec>? {
    for (d in context.paths.ancestors(dir)) {
      val file = PathUtils.join(d, "Cargo.toml")
      val text = context.paths.read(file) ?: continue
      val cargo = runCatching { tomlMapper.readTree(text) }.getOrNull() ?: continue
      // When both tables declare it, `[package]` wins over `[workspace.package]`.
      val msrv = listOf(
        cargo.path("package").path("rust-version"),
        cargo.path("workspace").path("package").path("rust-version"),
      ).firstOrNull { it.isString }?.asString() ?: continue

      // An unparseable rust-version is skipped like an absent one, so an ancestor's Cargo.toml can
      // still supply the MSRV.
      val version = Version.parse(msrv) ?: continue
      val doc = TomlTree.PARSER.parse(text)
      // The line comes from whichever table matches first; if the tree parser fails, the evidence
      // has no line.
      return Decided(
        value = MinVersionRequirement(version),
        evidence = Evidence(
          file = file,
          line = doc?.lineOf(listOf("package"), "rust-version")
            ?: doc?.lineOf(listOf("workspace", "package"), "rust-version"),
          why = "rust-version in Cargo.toml"
        )
      )
    }
    return null
  }

  companion object {
    private val tomlMapper = TomlMapper.builder().build()
  }
}
