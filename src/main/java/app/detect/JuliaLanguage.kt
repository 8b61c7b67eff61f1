/*
 * Describes the Julia ecosystem; only the two project file names act as markers, while the
 * manifest names join them only in allProjectFiles.
 */
package app.detect

/**
 * Julia projects, detected by `Project.toml` or `JuliaProject.toml`.
 */
class JuliaLanguage : Ecosystem {
  override val id: String = "julia"
  override val rank: Int = 86
  val displayName: String = "Julia"
  override val markerFiles: Set<String> = defaultProjectFiles
  /**
   * Adding the manifest list to the set gives a set holding all four names.
   */
  val allProjectFiles: Set<String> = defaultProjectFiles + manifestFiles

  companion object {
    val defaultProjectFiles: Set<String> = setOf("Project.toml", "JuliaProject.toml")
    val manifestFiles: List<String> = listOf("Manifest.toml", "JuliaManifest.toml")
  }
}
