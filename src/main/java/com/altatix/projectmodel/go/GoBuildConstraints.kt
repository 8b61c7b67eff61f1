package com.altatix.projectmodel.go

import app.detect.SyntaxParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Evaluates Go build constraints — both the `//go:build` / `// +build` line
 * form and the `*_GOOS` / `*_GOARCH` filename suffixes — against a target
 * [GoBuildContext], to decide which files of a package compile on that
 * platform.
 *
 * Constraint lines are read from the comments that precede the package clause.
 */
object GoBuildConstraints {

    private val knownOses = setOf(
        "aix", "android", "darwin", "dragonfly", "freebsd", "hurd", "illumos", "ios", "js",
        "linux", "nacl", "netbsd", "openbsd", "plan9", "solaris", "wasip1", "windows", "zos",
    )
    private val knownArches = setOf(
        "386", "amd64", "amd64p32", "arm", "armbe", "arm64", "arm64be", "loong64", "mips",
        "mipsle", "mips64", "mips64le", "mips64p32", "mips64p32le", "ppc", "ppc64", "ppc64le",
        "riscv", "riscv64", "s390", "s390x", "sparc", "sparc64", "wasm",
    )

    fun getKnownOses(): Set<String> = knownOses
    fun getKnownArches(): Set<String> = knownArches

    // GOOS values matched by the `unix` tag.
    private val unixOses = setOf(
        "aix", "android", "darwin", "dragonfly", "freebsd", "hurd", "illumos", "ios",
        "linux", "netbsd", "openbsd", "solaris",
    )
    // Tags that are never reported as custom tags.
    private val knownTags = knownOses + knownArches + setOf(
        "unix", "cgo", "gc", "gccgo", "ignore",
        "boringcrypto", "purego", "netgo", "osusergo", "timetzdata",
        "race", "msan", "asan", "libfuzzer", "coverage",
    )
    private val goVersionRegex = Regex("^go1\\.(\\d+)$")

    /**
     * Evaluate one `.go` file's source against [context].
     *
     * The effective line constraint is the `//go:build` line if present, otherwise the
     * `// +build` fallback lines are AND-ed (each line ORs its space-terms, a space-term
     * ANDs its comma-terms). The filename suffix is evaluated independently and can
     * exclude the file on its own. Custom tags — anything the matcher doesn't recognise,
     * and isn't a `go1.N` toggle — are recorded regardless of whether they end up
     * excluding the file.
     */
    fun evaluateFile(fileName: String, content: String, context: GoBuildContext): GoConstraintEval {
        val headerComments = headerComments(content)
        // "//go:build" is 10 chars, so this accepts the bare directive or one followed by
        // whitespace, and rejects a longer word such as "//go:buildx".
        val goBuild = headerComments.firstOrNull { it.startsWith("//go:build") && (it.length == 10 || it[10].isWhitespace()) }
        // Legacy `+build` lines are consulted only when there is no `//go:build` line; otherwise
        // they are ignored entirely.
        val legacyBuild = if (goBuild == null) {
            headerComments.filter { it.startsWith("// +build ") || it.startsWith("//+build ") }
        } else {
            emptyList()
        }

        val (osSuffix, archSuffix) = splitFileNameConstraints(fileName)
        val suffixTags = listOfNotNull(osSuffix, archSuffix)
        val suffixOk = (osSuffix == null || matchesTag(osSuffix, context)) &&
            (archSuffix == null || matchesTag(archSuffix, context))

        val lineExpr: Expr? = when {
            // A malformed expression (unbalanced parens, trailing text, a disallowed character)
            // parses to null. The file is then treated as unconstrained by its line while
            // constraintText still shows the raw text.
            goBuild != null -> ExprParser(goBuild.removePrefix("//go:build").trim()).parse()
            legacyBuild.isNotEmpty() -> buildExpr(legacyBuild)
            else -> null
        }
        val constraintText = when {
            goBuild != null -> goBuild.removePrefix("//go:build").trim()
            legacyBuild.isNotEmpty() -> legacyBuild.joinToString(" && ") { normalizeBuildLine(it) }
            else -> null
        }

        // Tags come only from the line expression, never from the filename suffix. Tags under `!`
        // are included too.
        val customTags = lineExpr?.tags()
            ?.filter { isCustomTag(it) }
            ?.distinct()
            ?.sorted()
            .orEmpty()

        // No line constraint, or an unparseable one, counts as satisfied.
        val lineOk = lineExpr?.eval(context) ?: true
        val included = suffixOk && lineOk

        // For example, `foo && !bar` in a `_linux_amd64.go` file gives "foo && !bar && linux &&
        // amd64".
        val combined = listOfNotNull(constraintText, if (suffixTags.isNotEmpty()) suffixTags.joinToString(" && ") else null)
            .joinToString(" && ")
            .takeIf { it.isNotEmpty() }
        val reason = when {
            included -> null
            // When both the line and the suffix fail, the line's reason is reported.
            !lineOk && constraintText != null -> "Excluded by //go:build $constraintText"
            !suffixOk -> "Excluded by filename constraint ${suffixTags.joinToString("/")} " +
                "(active: ${context.goos}/${context.goarch})"
            else -> null
        }
        return GoConstraintEval(included, combined, customTags, reason)
    }

    /** Custom (beyond GOOS/GOARCH and the `go1.N` toggles) tags a source's build lines mention. */
    fun extractCustomTags(content: String): List<String> =
        evaluateFile("file.go", content, GoBuildContext(goos = "linux", goarch = "amd64")).customTags

    /**
     * Sorted, de-duplicated custom tags mentioned by the `//go:build` / `// +build`
     * lines under [path] (every `.go` file, including `_test.go`), bounded by [limit]
     * visited files (hidden/vendor/build dirs skipped).
     */
    fun collectTags(path: Path, limit: Int = 600): List<String> {
        if (!Files.isDirectory(path)) return emptyList()
        val tags = mutableSetOf<String>()
        var seen = 0
        val skipDirs = setOf(".git", "vendor", "node_modules", "build", "dist", "target", ".idea", ".gradle")
        val stack = ArrayDeque<Path>()
        stack.add(path)
        // The limit counts `.go` files, not directories. Hitting it in the inner loop also ends
        // the outer one.
        while (stack.isNotEmpty() && seen < limit) {
            // removeFirst with addLast gives breadth-first order, so shallow files are visited
            // before the limit is reached.
            val dir = stack.removeFirst()
            // An unreadable directory contributes nothing instead of aborting the walk.
            val entries = runCatching { Files.list(dir).use { it.toList() } }.getOrDefault(emptyList())
            for (entry in entries) {
                val name = entry.fileName?.toString() ?: continue
                if (Files.isDirectory(entry)) {
                    if (name !in skipDirs && !name.startsWith(".")) stack.addLast(entry)
                    continue
                }
                if (!name.endsWith(".go")) continue
                seen += 1
                // Build lines live in the header, so only a bounded prefix of the file is read.
                val text = runCatching { readFileHeader(entry) }.getOrNull() ?: continue
                // A cheap substring check avoids parsing files with no build lines.
                if (text.contains("go:build") || text.contains("+build")) {
                    tags.addAll(extractCustomTags(text))
                }
                if (seen >= limit) break
            }
        }
        return tags.sorted()
    }

    /** Read at most the first 4096 chars of a file — enough for the header build-comment block. */
    private fun readFileHeader(path: Path): String = Files.newBufferedReader(path).use { reader ->
        val buf = CharArray(4096)
        // A single read may return fewer than 4096 chars. It returns -1 for an empty file, which
        // yields "".
        val n = reader.read(buf)
        if (n <= 0) "" else String(buf, 0, n)
    }

    /**
     * `*_GOOS.go`, `*_GOARCH.go`, or `*_GOOS_GOARCH.go` implicit build constraint from a
     * file's name. Returns `(os, arch)`, each null when that dimension isn't constrained;
     * `(null, null)` when the name carries no recognised suffix.
     */
    fun splitFileNameConstraints(fileName: String): Pair<String?, String?> {
        val base = fileName.substringAfterLast('/').let { if (!it.endsWith(".go")) return null to null; it }
        // `_test` is stripped first, so "x_linux_test.go" still yields (linux, null).
        val stem = base.removeSuffix(".go").removeSuffix("_test")
        val parts = stem.split('_')
        // A name that is only a suffix, e.g. "linux.go", has a single part and carries no
        // constraint.
        if (parts.size < 2) return null to null
        val last = parts.last()
        val secondLast = parts.getOrNull(parts.size - 2)
        return when {
            // "x_linux_amd64.go" gives (linux, amd64). "linux_amd64.go" has only two parts, so it
            // falls through to (null, amd64).
            parts.size >= 3 && secondLast in knownOses && last in knownArches -> secondLast to last
            last in knownOses -> last to null
            last in knownArches -> null to last
            else -> null to null
        }
    }

    /**
     * The `//` comments before the package clause — where build constraints live — taken
     * from the parsed [content]; empty when the source cannot be parsed.
     */
    private fun headerComments(content: String): List<String> {
        val tree = runCatching { SyntaxParser.parse("go", content) }.getOrNull() ?: return emptyList()
        val nodes = tree.root().children()
        // Without a package clause, every top-level comment counts as header.
        val packageStart = nodes.firstOrNull { it.type() == "package_clause" }?.startOffset() ?: Int.MAX_VALUE
        return nodes
            .takeWhile { it.startOffset() < packageStart }
            .filter { it.type() == "comment" }
            .map { tree.text(it).toString().trim() }
            .filter { it.startsWith("//") }
    }

    private fun isCustomTag(tag: String): Boolean =
        tag !in knownTags && !tag.matches(goVersionRegex)

    private fun matchesTag(tag: String, context: GoBuildContext): Boolean = when {
        tag == context.goos || tag == context.goarch -> true
        tag == "unix" -> context.goos in unixOses
        tag == "darwin" && context.goos == "ios" -> true
        tag == "linux" && context.goos == "android" -> true
        tag == "solaris" && context.goos == "illumos" -> true
        tag == "cgo" -> context.cgoEnabled
        tag == "gc" -> true
        // Checked before context.tags, so `ignore` never matches even if listed there.
        tag == "ignore" -> false
        goVersionRegex.matches(tag) -> {
            // toIntOrNull keeps a minor number too large for Int from throwing; such a tag never
            // matches.
            val version = goVersionRegex.matchEntire(tag)!!.groupValues[1].toIntOrNull()
            version != null && context.goMinorVersion >= version
        }
        else -> tag in context.tags
    }

    // Boolean build-constraint expression tree.
    private sealed interface Expr {
        fun eval(ctx: GoBuildContext): Boolean
        fun tags(): List<String>

        data class Tag(val name: String) : Expr {
            override fun eval(ctx: GoBuildContext) = GoBuildConstraints.matchesTag(name, ctx)
            override fun tags() = listOf(name)
        }
        data class Not(val inner: Expr) : Expr {
            override fun eval(ctx: GoBuildContext) = !inner.eval(ctx)
            override fun tags() = inner.tags()
        }
        data class And(val left: Expr, val right: Expr) : Expr {
            override fun eval(ctx: GoBuildContext) = left.eval(ctx) && right.eval(ctx)
            override fun tags() = left.tags() + right.tags()
        }
        data class Or(val left: Expr, val right: Expr) : Expr {
            override fun eval(ctx: GoBuildContext) = left.eval(ctx) || right.eval(ctx)
            override fun tags() = left.tags() + right.tags()
        }
    }

    /** Recursive-descent parser for the `&&` / `||` / `!` / parens grammar. */
    private class ExprParser(private val input: String) {
        private var pos = 0

        fun parse(): Expr? {
            val expr = parseOr() ?: return null
            skipWhitespace()
            // Unconsumed trailing input makes the whole expression invalid.
            return if (pos == input.length) expr else null
        }

        /**
         * `&&` is parsed below `||`, so it binds tighter. Both operators fold left-associatively.
         */
        private fun parseOr(): Expr? {
            var left = parseAnd() ?: return null
            while (true) {
                skipWhitespace()
                if (!startsWithAt("||")) break
                pos += 2
                val right = parseAnd() ?: return null
                left = Expr.Or(left, right)
            }
            return left
        }

        private fun parseAnd(): Expr? {
            var left = parseUnary() ?: return null
            while (true) {
                skipWhitespace()
                if (!startsWithAt("&&")) break
                pos += 2
                val right = parseUnary() ?: return null
                left = Expr.And(left, right)
            }
            return left
        }

        private fun parseUnary(): Expr? {
            skipWhitespace()
            // Recursion lets `!` stack, e.g. `!!x`.
            if (pos < input.length && input[pos] == '!') {
                pos++
                return Expr.Not(parseUnary() ?: return null)
            }
            if (pos < input.length && input[pos] == '(') {
                pos++
                val inner = parseOr() ?: return null
                skipWhitespace()
                if (pos >= input.length || input[pos] != ')') return null
                pos++
                return inner
            }
            return parseTag()
        }

        private fun parseTag(): Expr? {
            skipWhitespace()
            val start = pos
            // Any other character ends the tag. Parsing then fails because pos never reaches the
            // end.
            while (pos < input.length && (input[pos].isLetterOrDigit() || input[pos] == '_' || input[pos] == '.')) pos++
            return if (pos > start) Expr.Tag(input.substring(start, pos)) else null
        }

        private fun skipWhitespace() {
            while (pos < input.length && input[pos].isWhitespace()) pos++
        }

        private fun startsWithAt(s: String): Boolean = input.startsWith(s, pos)
    }

    private fun buildExpr(lines: List<String>): Expr? {
        val ands = lines.mapNotNull { line ->
            val body = line.removePrefix("//").trim().removePrefix("+build").trim()
            // A line whose body is empty yields null and is dropped by mapNotNull.
            body.split(' ', '\t').filter { it.isNotEmpty() }
                .mapNotNull { term ->
                    term.split(',').filter { it.isNotEmpty() }
                        .mapNotNull { token ->
                            when {
                                // Tokens starting with `!!` are dropped, as is a lone `!`.
                                token.startsWith("!!") -> null
                                token.startsWith("!") -> token.drop(1).takeIf { it.isNotEmpty() }
                                    ?.let { Expr.Not(Expr.Tag(it)) }
                                else -> Expr.Tag(token)
                            }
                        }
                        .reduceOrNull { acc, e -> Expr.And(acc, e) }
                }
                .reduceOrNull { acc, e -> Expr.Or(acc, e) }
        }
        // Lines are AND-ed: "// +build linux darwin" plus "// +build amd64" becomes (linux ||
        // darwin) && amd64.
        return ands.reduceOrNull { acc, e -> Expr.And(acc, e) }
    }

    private fun normalizeBuildLine(s: String): String =
        s.removePrefix("//").trim().removePrefix("+build").trim()
}
