/*
 * Detects whether a Python project uses pixi and supplies pixi command lines for running, syncing,
 * adding and removing packages. Detection checks pixi.lock, then pixi.toml, then a [tool.pixi]
 * section in pyproject.toml. findPythonSpecs reads the python requirement through
 * findPixiDependencies, which pairs a dependencies table with the file path cited as evidence.
 * Package edits use pixi's --pypi flag.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonDependencyGroup
import com.altatix.projectmodel.python.manager.PythonSync

import kotlin.collections.listOf

import tools.jackson.databind.JsonNode

/** pixi: either a standalone pixi.toml / pixi.lock, or a pyproject.toml with a [tool.pixi] section. */
class PixiManager : PythonTool {
    override val id = "pixi"
    override val label = "pixi"
    override val installCommand = listOf("brew", "install", "pixi")

    override fun detect(project: PythonProject): Decided<String>? {
        // When both files exist the lock file wins, so the evidence cites pixi.lock.
        val manifest = project.findFile("pixi.lock") ?: project.findFile("pixi.toml")
        // The reason keeps only the file name, e.g. "sub/pixi.toml" becomes "pixi.toml"; a path
        // without a slash is kept whole.
        if (manifest != null) return Decided(id, Evidence(manifest, null, "${manifest.substringAfterLast('/')} is pixi's"))
        if (project.getToolSection("pixi") != null) {
            val at = PathUtils.join(project.subdir, "pyproject.toml")
            return Decided(id, Evidence(at, null, "pyproject.toml configures pixi ([tool.pixi])"))
        }
        return null
    }

    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> =
        listOf(
            EnvironmentCandidate(project.projectDir.resolve(".pixi/envs/default"), "pixi's default environment")
        )

    override fun getRunCommand(project: PythonProject) = listOf("pixi", "run")

    override fun getSync(project: PythonProject) = PythonSync(listOf("pixi", "install"))

    override fun getAddDevCommand(project: PythonProject, packageName: String) =
        listOf("pixi", "add", "--pypi", packageName)

    // Dependency groups are not supported: only the plain (ungrouped) case yields a command.
    override fun getAddCommand(project: PythonProject, packageName: String, group: String?): List<String>? {
        if (PythonDependencyGroup.parse(group) != null) return null
        return listOf("pixi", "add", "--pypi", packageName)
    }

    override fun getRemoveCommand(project: PythonProject, packageName: String, group: String?): List<String>? {
        if (PythonDependencyGroup.parse(group) != null) return null
        return listOf("pixi", "remove", "--pypi", packageName)
    }

    override fun findPythonSpecs(project: PythonProject): List<Decided<VersionSpec>> {
        val (file, dependencies) = findPixiDependencies(project) ?: return emptyList()
        // python may be a plain string such as ">=3.10" or a table with a string version key; any
        // other shape yields an empty list.
        val raw = dependencies.path("python").let {
            when {
                it.isString -> it.asString()
                else -> it.path("version").takeIf { v -> v.isString }?.asString()
            }
        } ?: return emptyList()
        // A requirement the parser rejects also yields an empty list.
        val parsed = PythonSpecParser.parse(raw) ?: return emptyList()
        return listOf(Decided(parsed, Evidence(file, null, "python = \"$raw\" among pixi's dependencies")))
    }

    private fun findPixiDependencies(project: PythonProject): Pair<String, JsonNode>? {
        // A dependencies table in pixi.toml takes precedence; if it is missing or not a table, the
        // pyproject section is tried next.
        project.findFile("pixi.toml")?.let { file ->
            val dependencies = project.readToml(file)?.path("dependencies")
            if (dependencies != null && dependencies.isObject) return file to dependencies
        }
        val section = project.getToolSection("pixi")
        if (section != null) {
            val dependencies = section.path("dependencies")
            if (dependencies != null && dependencies.isObject) {
                val file = PathUtils.join(project.subdir, "pyproject.toml")
                return file to dependencies
            }
        }
        return null
    }
}
