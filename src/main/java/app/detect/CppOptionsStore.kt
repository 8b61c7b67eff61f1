/*
 * Stores clangd server options as cpp-options.json in a given directory and turns them into clangd
 * command-line arguments and a cache key. Header insertion is reduced to 'iwyu' or 'never' on
 * every path. When the stored clang-tidy option is null, it falls back to whether a .clang-tidy
 * file sits near the project.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.CppServerOptions
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile

object CppOptionsStore {
    fun loadOptions(dir: Path): CppServerOptions {
        val file = dir.resolve("cpp-options.json")
        // A missing or unparsable file gives default options instead of an error.
        if (!file.isRegularFile()) return CppServerOptions()
        return try {
            Json.mapper.readValue(Files.readString(file), CppServerOptions::class.java)
        } catch (_: Exception) {
            CppServerOptions()
        }
    }

    fun saveOptions(dir: Path, options: CppServerOptions) {
        val sanitized = options.copy(
            headerInsertion = if (options.headerInsertion == "iwyu") "iwyu" else "never",
        )
        val file = dir.resolve("cpp-options.json")
        Files.createDirectories(file.parent)
        try {
            Files.writeString(file, Json.write(sanitized))
        } catch (error: IOException) {
            // Only the write is wrapped; a failure in createDirectories propagates as a plain
            // IOException.
            throw IllegalStateException("Could not write $file", error)
        }
    }

    fun hasClangTidyConfig(dir: Path): Boolean {
        val root = dir.toAbsolutePath().normalize()
        var current: Path? = root
        // Checks the directory and at most five ancestors, e.g. /a/b/c checks /a/b/c, /a/b, /a and
        // /, then stops once parent is null.
        repeat(6) {
            val candidate = current ?: return@repeat
            if (candidate.resolve(".clang-tidy").isRegularFile()) return true
            current = candidate.parent
        }
        return false
    }

    fun toClangdArgs(options: CppServerOptions, defaultClangTidy: Boolean): List<String> {
        val clangTidy = options.clangTidy ?: defaultClangTidy
        val insertion = if (options.headerInsertion == "iwyu") "iwyu" else "never"
        return buildList {
            if (clangTidy) add("--clang-tidy")
            add("--header-insertion=$insertion")
        }
    }

    fun optionsKey(projectRoot: Path, cacheDir: Path): String? {
        val options = loadOptions(cacheDir)
        val hasConfig = hasClangTidyConfig(projectRoot)
        val clangTidy = options.clangTidy ?: hasConfig
        val insertion = if (options.headerInsertion == "iwyu") "iwyu" else "never"
        // Returns null when both settings are off, otherwise a key such as true:never.
        if (!clangTidy && insertion == "never") return null
        return "$clangTidy:$insertion"
    }
}
