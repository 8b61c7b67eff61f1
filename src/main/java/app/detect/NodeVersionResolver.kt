/*
 * Resolves the Node version a project pins by running five detectors through a FallbackResolver,
 * and returns its chosen claim only when that claim names a file. The Volta and engines sources
 * read package.json only in the given directory, through the shared readPackageJson helper. The
 * version-file sources instead walk up the directory's ancestors. Each detector defined here
 * returns either an empty list or one Decided claim. That claim carries Evidence of the file, the
 * line when known, and a short label. The fallback carries no file, which is how findPin tells it
 * apart.
 */
package app.detect

import com.altatix.client.Json
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.version.Version

/**
 * Finds the Node version a project pins, from the sources below in precedence order.
 */
internal object NodeVersionResolver {
    private val resolver = FallbackResolver<VersionSpec>(
        detectors = listOf(
            VoltaPinSource(),
            VersionFileSource(".nvmrc"),
            VersionFileSource(".node-version"),
            ToolVersionDetector("node"),
            EnginesNodeSource(),
        ),
        fallback = Decided<VersionSpec>(ExactSpec(Version(emptyList())), Evidence(null, null, "")),
    )

    /**
     * Null means no source gave a pin: the fallback has a null evidence file, so a chosen fallback
     * is filtered out here rather than returned as a pin.
     */
    fun findPin(dir: String, files: FileView): Decided<VersionSpec>? =
        resolver.resolve(dir, files).chosen.takeIf { it.evidence.file != null }

    private fun readPackageJson(dir: String, files: FileView): Pair<String, String>? {
        val path = PathUtils.join(dir, "package.json")
        return files.read(path)?.let { path to it }
    }

    /** A pin in `package.json` `volta.node`: an exact version */
    private class VoltaPinSource : ProjectDetector<VersionSpec> {
        override fun detect(dir: String, files: FileView): List<Decided<VersionSpec>> {
            val (path, text) = readPackageJson(dir, files) ?: return emptyList()
            val spec = runCatching {
                Json.mapper.readTree(text).path("volta").path("node")
            }.getOrNull()?.takeIf { it.isString }?.asString() ?: return emptyList()
            val version = Version.parse(spec) ?: return emptyList()
            return listOf(
                Decided(
                    ExactSpec(version),
                    Evidence(path, JsonLineFinder.findLine(text, listOf("volta", "node")), "Volta's pin in package.json"),
                ),
            )
        }
    }

    /**
     * A pin in a per-directory version file (`.nvmrc` / `.node-version`). The first meaningful line is the claim
     * it makes; anything other than an exact version makes no claim
     **/
    private class VersionFileSource(private val fileName: String) : ProjectDetector<VersionSpec> {
        override fun detect(dir: String, files: FileView): List<Decided<VersionSpec>> {
            for (d in files.ancestors(dir)) {
                val path = PathUtils.join(d, fileName)
                val text = files.read(path) ?: continue
                // Line numbers count from 1, and blank lines and lines starting with # are
                // skipped. A file holding only comments therefore makes no claim, and it also ends
                // the search without looking at further ancestors.
                val (line, value) = text.lineSequence()
                    .mapIndexed { index, raw -> index + 1 to raw.trim() }
                    .firstOrNull { (_, value) -> value.isNotEmpty() && !value.startsWith("#") }
                    ?: return emptyList<Decided<VersionSpec>>()
                if (value.startsWith("lts", ignoreCase = true)) return emptyList()
                val version = Version.parse(value) ?: return emptyList()
                return listOf(Decided(ExactSpec(version), Evidence(path, line, fileName)))
            }
            return emptyList()
        }
    }

    /** The `engines.node` range the project's `package.json` declares */
    private class EnginesNodeSource : ProjectDetector<VersionSpec> {
        override fun detect(dir: String, files: FileView): List<Decided<VersionSpec>> {
            val (path, text) = readPackageJson(dir, files) ?: return emptyList()
            val spec = runCatching {
                Json.mapper.readTree(text).path("engines").path("node")
            }.getOrNull()?.takeIf { it.isString }?.asString() ?: return emptyList()
            val range = SemverRange.parse(spec)
            return listOf(
                Decided(
                    range,
                    Evidence(path, JsonLineFinder.findLine(text, listOf("engines", "node")), "engines.node in package.json"),
                ),
            )
        }
    }
}
