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
    val project = EnvProject(id = root.fileName.toString(), kind = args[1], dir = "", manifest = "")
    // The project's files, relative to its root; version control and installed packages left out.
    val names = Files.walk(root).use { paths ->
        paths.filter { it.isRegularFile() }.map { root.relativize(it).joinToString("/") }
            .filter { name -> name.split('/').none { it == ".git" || it == "node_modules" } }.toList()
    }
    val host = HostInstallSource()
    val resolver = EnvironmentResolver(host)
    println(Json.write(resolver.resolveEnvironment(root, names, project, emptyMap())))
    println(Json.write(LevelWriter(host, CachedToolRunner(ProcessRunner(), this)).collectLevels(root, names, project)))
    resolver.shutdown()
}
