package app.detect

import com.altatix.projectmodel.machine.Install
import java.nio.file.Files

class InstallSearch(
  val projectDir: String,
  val paths: FileView,
  val host: InstallSource,
  private val installs: List<Install>,
  private val label: String,
  val env: Map<String, String>,
) {
  /** First ancestor directory of this project that holds any of [names], or null if none. */
  fun findFirst(vararg names: String): String? =
    paths.ancestors(projectDir).firstOrNull { dir ->
      names.any { paths.exists(PathUtils.join(dir, it)) }
    }

  /**
   * Resolved against the user's home directory (the host's [InstallSource.home]), not the project
   * index: ".nvm/nvm.sh" is the user's nvm.
   */
  fun hasFile(relativePath: String): Boolean = Files.exists(host.home.resolve(relativePath))

  /**
   * Label "Go", entry "1.22" and "brew" give "Install Go 1.22 with brew"; a null entry is left
   * out.
   */
  fun describe(entry: String?, toolName: String): String {
    val what = listOfNotNull(label, entry).joinToString(" ")
    return "Install $what with $toolName"
  }
}
