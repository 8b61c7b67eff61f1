/*
 * Writes Conan and vcpkg manifests into a temporary directory and checks which file is picked and
 * how each dependency becomes a name, a detail string and a line. It covers conanfile.txt
 * sections, requires in conanfile.py, vcpkg.json entries, malformed input giving null, and the
 * vcpkg toolchain lookup.
 */
package com.altatix.projectmodel.nativebuild

import app.detect.PathUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** N9: Conan and vcpkg manifests. */
class NativeManifestsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Creates parent folders, writes each file and gives PathUtils the same relative names as its
     * file list.
     */
    private fun files(vararg entries: Pair<String, String>): PathUtils {
        for ((name, text) in entries) {
            Files.createDirectories(dir.resolve(name).parent)
            Files.writeString(dir.resolve(name), text)
        }
        return PathUtils(dir, entries.map { it.first })
    }

    /**
     * Joins name, detail and line with bars so that one list comparison checks all three.
     */
    private fun ConanManifest.deps() = dependencies.map { "${it.name}|${it.detail}|${it.line}" }

    @Test
    fun conanAndVcpkgManifestsListTheirDependencies() {
        val text = files(
            "txt/conanfile.txt" to "[requires]\nzlib/1.3 # compression\nfmt\n[generators]\nCMakeDeps\n[tool_requires]\ncmake/3.28\n",
            "txt/conan.lock" to "{}",
        )
        // The lock file beside the manifest is reported as its lock.
        val txt = ConanManifest.findManifest("txt", text)!!
        assertEquals("txt/conan.lock", txt.lock)
        // The version after the slash becomes the detail, a trailing # comment is dropped, a bare
        // name has a null detail, generators lines are not dependencies and tool_requires entries
        // get a marker.
        assertEquals(listOf("zlib|1.3|2", "fmt|null|3", "cmake|3.28 · tool requires|7"), txt.deps())

        val py = files(
            "py/conanfile.py" to """
                |from conan import ConanFile
                |class Demo(ConanFile):
                |    requires = "boost/1.84", "openssl/3.2"
                |    tool_requires = ["ninja/1.11"]
                |    def requirements(self):
                |        self.requires("spdlog/1.13")
                |        self.test_requires(f"gtest/{v}")
                |        other.requires("no/1")
                |""".trimMargin(),
            "py/conanfile.txt" to "[requires]\nignored/1\n",
        )
        // conanfile.py is chosen over the conanfile.txt in the same directory.
        val manifest = ConanManifest.findManifest("py", py)!!
        assertEquals("py/conanfile.py", manifest.file)
        assertEquals(listOf("boost|1.84|3", "openssl|3.2|3", "ninja|1.11 · tool requires|4", "spdlog|1.13|6"), manifest.deps())
        // A directory with no listed manifest gives null.
        assertNull(ConanManifest.findManifest("none", py))

        val vcpkgFiles = files(
            "vcpkg.json" to """{"name": "demo", "dependencies": ["fmt", "", {"name": "curl", "version>=": "8.0", "features": ["ssl", {"name": "http2"}], "host": true}, {"version>=": "1"}]}""",
            "vcpkg-configuration.json" to "{}",
        )
        val vcpkg = VcpkgManifest.loadManifest("", vcpkgFiles)!!
        assertEquals("vcpkg-configuration.json", vcpkg.configuration)
        // The empty name and the object without a name are dropped; version>=, features (strings
        // or named objects) and host are joined with middle dots.
        assertEquals(listOf("fmt" to null, "curl" to ">= 8.0 · [ssl, http2] · host"), vcpkg.dependencies.map { it.name to it.detail })
        // A top-level array in place of an object gives null.
        assertNull(VcpkgManifest.loadManifest("", files("vcpkg.json" to "[1]")))

        val root = Files.createDirectories(dir.resolve("vcpkg/scripts/buildsystems")).resolve("vcpkg.cmake")
        // The toolchain is looked up at scripts/buildsystems/vcpkg.cmake under the given root and
        // returned only once that file exists.
        assertNull(VcpkgManifest.findToolchainFile(dir.resolve("vcpkg")))
        Files.writeString(root, "")
        assertEquals(root, VcpkgManifest.findToolchainFile(dir.resolve("vcpkg")))
    }
}
