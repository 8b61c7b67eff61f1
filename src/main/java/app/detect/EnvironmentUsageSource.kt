/*
 * Reports runtimes visible from the terminal environment as usages. Home variables such as
 * JAVA_HOME are reported with the shell profile file and line that set them, when one is found.
 * Each listed binary that is found on PATH gives a home two directories above its resolved
 * location. Variable usages come before binary usages in the result.
 */
package app.detect

import com.altatix.projectmodel.machine.ShellProfiles
import com.altatix.projectmodel.usage.Usage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class EnvironmentUsageSource : UsageFinder {

    private companion object {
        private val ENV_HOME_VARS = listOf(
            "JAVA_HOME" to "jdk",
            "GOROOT" to "go",
        )

        private val BINARY_NAMES = listOf(
            "java" to "jdk",
            "go" to "go",
            "node" to "node",
            "python3" to "python",
        )
    }

    override fun findUsages(context: UsageContext): List<Usage> {
        // Unset or blank variables are skipped. When no profile sets the variable, file and line
        // stay null.
        val envUsages = ENV_HOME_VARS.mapNotNull { (varName, category) ->
            context.environment[varName]
                ?.takeIf { it.isNotBlank() }
                ?.let { value ->
                    val fromProfile = ShellProfiles.findPlace(context.userHome, varName)
                    Usage(
                        kind = category,
                        weight = Usage.TERMINAL,
                        why = "your terminal's $varName",
                        home = context.resolveUserPath(value),
                        file = fromProfile?.file,
                        line = fromProfile?.line,
                    )
                }
        }

        // A missing PATH becomes an empty string, which yields no directories, and blank entries
        // are dropped.
        val pathDirs = (context.environment["PATH"] ?: "").split(File.pathSeparatorChar).filter { it.isNotBlank() }

        // Directories are searched in PATH order and the first regular executable wins, as a shell
        // would pick it. A binary found nowhere adds no usage.
        val binaryUsages = BINARY_NAMES.mapNotNull { (binary, category) ->
            val first = pathDirs.asSequence()
                .map { dir -> Path.of(dir, binary) }
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
                ?: return@mapNotNull null

            // Symlinks are resolved so that a launcher link leads to the real install, and the
            // unresolved path is kept if that fails. The derived home is rejected when it is /usr,
            // as for /usr/bin/java, or when it is the filesystem root.
            val real = runCatching { first.toRealPath() }.getOrDefault(first)

            // Assumes bin/ layout, e.g. /opt/jdk/<arch>/bin/java -> /opt/jdk/<arch>
            real.parent?.parent
                ?.takeIf { it.toString() != "/usr" && it.parent != null }
                ?.let { home ->
                    Usage(category, 19, "first on your terminal's PATH", home.toString())
                }
        }

        return envUsages + binaryUsages
    }
}
