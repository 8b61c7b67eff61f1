/*
 * Expands the macro use on one source line by running an external C or C++ preprocessor over a
 * marked temporary copy of the file and taking the text between two marker lines. expandMacro
 * builds the marked copy and asks findCompileFlags for include paths, defines and the language
 * standard from a compile_commands.json in the build directory. It then runs the compiler with -E
 * -P under a five-second limit and hands the output to extractBetween. findCompileFlags matches
 * the source by normalized absolute path, takes an argument array or a command string split by
 * splitCommand, and keeps only preprocessor flags via filterCompilerFlags.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.nativebuild.MacroExpansion
import tools.jackson.databind.JsonNode
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

object MacroPreprocessor {

    /**
     * Expand a macro use at 1-based [line] in [file] via a real preprocessor run.
     * The whole file is copied to a temporary file with markers around the line,
     * run through `[compiler] -E -P`, and the text between the markers is returned.
     * On failure the first non-blank line of the preprocessor's stderr is reported.
     */
    fun expandMacro(
        root: Path,
        file: Path,
        source: String,
        line: Int,
        buildDir: Path? = null,
        compiler: String = "clang",
    ): MacroExpansion {
        val lines = source.lines()
        if (line !in 1..lines.size) {
            return MacroExpansion("", "", null, "Line $line is outside the file.")
        }
        val lineText = lines[line - 1]
        val original = lineText.trim()
        // A name with no dot counts as "cpp", and only .c and .m select C. So "x.h" is
        // preprocessed as C++, and "foo.C" lowercases to "c" and runs as C.
        val ext = file.fileName.toString().substringAfterLast('.', "cpp").lowercase(Locale.ROOT)
        val isCpp = ext != "c" && ext != "m"
        val beginMarker = "__WTFCODE_MACRO_BEGIN__"
        val endMarker = "__WTFCODE_MACRO_END__"
        val marked = buildString {
            lines.forEachIndexed { index, text ->
                if (index + 1 == line) {
                    append(beginMarker).append('\n')
                    // `#line` undoes the begin marker's shift and names the source, so __LINE__ and
                    // __FILE__ give the source line and path rather than the temporary copy's.
                    append("#line ").append(line).append(" \"")
                        .append(file.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"\n")
                    append(text).append('\n')
                    append(endMarker).append('\n')
                } else {
                    append(text).append('\n')
                }
            }
        }
        // The copy lives in the temporary directory, so its own directory gives no access to the
        // source's neighbouring headers.
        val tmp = Files.createTempFile("wtfcode-macro-", ".$ext")
        try {
            Files.writeString(tmp, marked)
            val flags = findCompileFlags(buildDir, file)
            val command = buildList {
                add(compiler)
                add("-E")
                add("-P")
                add("-x")
                add(if (isCpp) "c++" else "c")
                add("-I")
                // Adding the source's directory, or the root when it has none, restores the quoted
                // includes that resolved beside the original file.
                add((file.parent ?: root).toAbsolutePath().normalize().toString())
                addAll(flags)
                add(tmp.toAbsolutePath().toString())
            }
            // Relative flags from the compile database (Meson writes `-I../include`) are relative
            // to its build directory, so the preprocessor runs there when they are used.
            val process = ProcessBuilder(command).directory((buildDir?.takeIf { flags.isNotEmpty() } ?: root).toFile())
                .redirectErrorStream(false).start()
            // Both streams are drained on their own threads, so a full stderr pipe cannot stall the
            // preprocessor and the timeout holds while it runs.
            val stdoutText = CompletableFuture.supplyAsync { process.inputStream.bufferedReader(Charsets.UTF_8).readText() }
            val stderrText = CompletableFuture.supplyAsync { process.errorStream.bufferedReader(Charsets.UTF_8).readText() }
            // On timeout the untouched line is returned as both the original and the expansion,
            // with a message instead of output.
            if (!process.waitFor(5L, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return MacroExpansion(original, original, compiler, "Preprocessor timed out.")
            }
            val stdout = stdoutText.join()
            val stderr = stderrText.join()
            // Missing markers usually mean the preprocessor failed, so its first non-blank stderr
            // line becomes the message.
            val expanded = extractBetween(stdout, beginMarker, endMarker)
                ?: return MacroExpansion(
                    original,
                    original,
                    compiler,
                    stderr.lines().firstOrNull { it.isNotBlank() } ?: "Could not expand macro.",
                )
            return MacroExpansion(original, expanded.trim(), compiler, null)
        } catch (e: Exception) {
            return MacroExpansion(original, original, compiler, e.message ?: "Preprocessor failed.")
        } finally {
            runCatching { Files.deleteIfExists(tmp) }
        }
    }

    /**
     * The end marker is searched only after the start marker, and the text between them is
     * trimmed. For "xBEGINyEND" with markers BEGIN and END this returns "y", and it returns null
     * if either marker is absent.
     */
    fun extractBetween(text: String, startMarker: String, endMarker: String): String? {
        val start = text.indexOf(startMarker)
        if (start < 0) return null
        val end = text.indexOf(endMarker, start + startMarker.length)
        if (end < 0) return null
        return text.substring(start + startMarker.length, end).trim()
    }

    // ---------------- compile_commands extraction ----------------

    fun findCompileFlags(buildDir: Path?, sourceFile: Path): List<String> {
        // An empty list lets expandMacro run from the root with default flags.
        if (buildDir == null) return emptyList()
        val ccJson = buildDir.resolve("compile_commands.json")
        if (!Files.isRegularFile(ccJson)) return emptyList()
        val target = sourceFile.toAbsolutePath().normalize()
        val json: JsonNode = runCatching {
            Files.newBufferedReader(ccJson).use { Json.mapper.readTree(it) }
        }.getOrNull() ?: return emptyList()
        if (!json.isArray) return emptyList()
        for (node in json) {
            // A relative "file" entry resolves against that entry's "directory". The first entry
            // whose normalized path equals the target wins.
            val dir = node.get("directory")?.asString()?.let { Path.of(it) }
            val fileEntry = node.get("file")?.asString() ?: continue
            val fileAbs = if (Path.of(fileEntry).isAbsolute) Path.of(fileEntry)
            else if (dir != null) dir.resolve(fileEntry) else Path.of(fileEntry)
            if (fileAbs.toAbsolutePath().normalize() != target) continue
            // The "arguments" array is preferred, and the "command" string is used only when no
            // array is present.
            val args: List<String> = node.get("arguments")?.takeIf { it.isArray }?.values()?.map { it.asString() }
                ?: node.get("command")?.asString()?.let { splitCommand(it) }
                ?: emptyList()
            return filterCompilerFlags(args)
        }
        return emptyList()
    }

    fun filterCompilerFlags(flags: List<String>): List<String> {
        val keep = mutableListOf<String>()
        var i = 0
        while (i < flags.size) {
            val flag = flags[i]
            when {
                // Separated forms take the next token as their value. For
                // ["cc","-I","inc","-O2","-DX=1","-c"] the result is ["-I","inc","-DX=1"]. A
                // separated flag that ends the list is kept alone only if the prefix check below
                // matches it.
                flag in setOf("-I", "-isystem", "-iquote", "-D", "-U", "-isysroot", "-F", "-include") &&
                    i + 1 < flags.size -> {
                    keep += flag; keep += flags[i + 1]; i += 2
                }
                flag.startsWith("-I") || flag.startsWith("-D") ||
                    flag.startsWith("-U") || flag.startsWith("-std=") ||
                    flag.startsWith("-isystem") -> {
                    keep += flag; i++
                }
                else -> i++
            }
        }
        return keep
    }

    /**
     * Splits on whitespace outside single or double quotes and drops the quote characters, with no
     * backslash escapes. So `cc -DN="a b" x.c` gives ["cc","-DN=a b","x.c"].
     */
    private fun splitCommand(command: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        for (c in command) {
            when {
                quote != null && c == quote -> quote = null
                quote == null && (c == '"' || c == '\'') -> quote = c
                quote == null && c.isWhitespace() -> {
                    if (current.isNotEmpty()) { tokens += current.toString(); current.clear() }
                }
                else -> current.append(c)
            }
        }
        // The last token has no following whitespace to flush it, so it is added here.
        if (current.isNotEmpty()) tokens += current.toString()
        return tokens
    }
}
