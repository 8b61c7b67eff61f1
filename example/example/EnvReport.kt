package example

import app.detect.CachedToolRunner
import app.detect.EnvironmentResolver
import app.detect.HostInstallSource
import app.detect.LevelWriter
import app.detect.ProcessRunner
import com.altatix.client.Json
import com.altatix.projectmodel.environment.EnvProject
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

/**
 * Prints the environment report and the language levels of one project on this machine.
 *
 * Usage: EnvReport <project directory> <kind>, the kind as the registries name it (gradle, maven,
 * node, typescript, python, cargo, go, cmake...).
 */
fun main(args: Array<String>) = runBlocking {
    val root = Path.of(args[0]).toAbsolutePath().normalize()
    // The project's files, relative to its root; version control and installed packages left out.
    val names = Files.walk(root).use { paths ->
        paths.filter { it.isRegularFile() }.map { root.relativize(it).joinToString("/") }
            .filter { name -> name.split('/').none { it == ".git" || it == "node_modules" } }.toList()
    }
    // The kind's manifest at the root, which the checks and levels read the project's pins from.
    val manifest = manifests[args[1]].orEmpty().firstOrNull { it in names }.orEmpty()
    val project = EnvProject(id = root.fileName.toString(), kind = args[1], dir = "", manifest = manifest)
    val host = HostInstallSource()
    val resolver = EnvironmentResolver(host)
    println(Json.write(resolver.resolveEnvironment(root, names, project, emptyMap())))
    println(Json.write(LevelWriter(host, CachedToolRunner(ProcessRunner(), this)).collectLevels(root, names, project)))
    resolver.shutdown()
}

/** The manifest file names of each kind, the first one present being the project's. */
private val manifests = mapOf(
    "gradle" to listOf("build.gradle.kts", "build.gradle"), "maven" to listOf("pom.xml"),
    "node" to listOf("package.json"), "typescript" to listOf("package.json"), "python" to listOf("pyproject.toml"),
    "cargo" to listOf("Cargo.toml"), "go" to listOf("go.mod"), "swift" to listOf("Package.swift"), "make" to listOf("Makefile"),
)
