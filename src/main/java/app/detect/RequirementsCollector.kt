/*
 * Gathers the normalized names of Python packages a project declares. It reads pyproject tables
 * for PEP 621, uv, poetry, pdm, hatch and pixi, then hatch.toml, pixi.toml, Pipfile, setup.cfg,
 * conda environment files and requirements files. Every name passes through normalizeName into one
 * insertion-ordered set, so callers should query it through containsPackage. Requirements files
 * are followed through the references they contain, but only to relative paths that stay inside
 * the project.
 */
package app.detect

import com.altatix.projectmodel.python.Requirements
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper
import java.nio.file.Path

internal object RequirementsCollector {

    private val yamlMapper = YAMLMapper()

    fun collect(project: PythonProject, paths: List<String>): Set<String> {
        val set = linkedSetOf<String>()

        // Parses each string element as a requirement spec and keeps only its name; a node that is
        // not an array, and any element that is not a string, adds nothing.
        fun arr(node: JsonNode?) = node?.takeIf(JsonNode::isArray)?.values()?.forEach {
            it.takeIf(JsonNode::isString)?.asString()?.requirementName()?.let(set::add)
        }
        // Used for tables whose keys are the package names, as in Pipfile, poetry and pixi.
        fun keys(node: JsonNode?) = node?.takeIf(JsonNode::isObject)?.propertyNames()?.forEach { set.add(it.normalizeName()) }
        fun env(envs: JsonNode) = envs.values().forEach { env ->
            arr(env.path("dependencies"))
            arr(env.path("extra-dependencies"))
        }
        // Pixi dependencies can sit at the top level or under any feature table, so the root and
        // every feature are scanned.
        fun pixi(root: JsonNode) = (listOf(root) + root.path("feature").values()).forEach { item ->
            keys(item.path("dependencies"))
            keys(item.path("pypi-dependencies"))
        }

        project.pyproject?.let { doc ->
            val project = doc.path("project")
            arr(project.path("dependencies"))
            project.path("optional-dependencies").values().forEach(::arr)
            doc.path("dependency-groups").values().forEach(::arr)

            val tool = doc.path("tool")
            arr(tool.path("uv").path("dev-dependencies"))
            val poetry = tool.path("poetry")
            val poetryDeps = poetry.path("dependencies").takeIf(JsonNode::isObject)
            poetryDeps?.propertyNames()?.forEach { key ->
                if (key != "python") set += key.normalizeName()
            }
            keys(poetry.path("dev-dependencies"))
            poetry.path("group").values().forEach { keys(it.path("dependencies")) }
            tool.path("pdm").path("dev-dependencies").values().forEach(::arr)
            env(tool.path("hatch").path("envs"))
            pixi(tool.path("pixi"))
        }

        project.findFile("hatch.toml")?.let(project::readToml)?.let { env(it.path("envs")) }
        project.findFile("pixi.toml")?.let(project::readToml)?.let(::pixi)
        project.findFile("Pipfile")?.let(project::readToml)?.let { pipfile ->
            keys(pipfile.path("packages"))
            keys(pipfile.path("dev-packages"))
        }

        project.findFile("setup.cfg")?.let { project.settings.read(it) }?.let { text ->
            val ini = IniFile.parse(text)
            // setup.cfg values can span lines; IniFile joins them with newlines so they parse as a
            // requirements list.
            ini.getValue("options", "install_requires")?.let { set += parseRequirementNames(it) }
            val section = ini.sections["options.extras_require"]
            val names = mutableListOf<String>()
            section?.values?.forEach { names += parseRequirementNames(it) }
            names
        }?.let { set.addAll(it) }

        (project.findFile("environment.yml") ?: project.findFile("environment.yaml"))
            ?.let { project.settings.read(it) }
            ?.let { addCondaDependencies(it, set) }

        // Only paths accepted by isRequirementsFile seed the search, each joined under the project
        // subdirectory.
        val pending = paths.filter(::isRequirementsFile).mapTo(ArrayList()) { PathUtils.join(project.subdir, it) }
        collectRequirementFiles(project, pending, set)

        return set
    }

    private fun collectRequirementFiles(project: PythonProject, paths: List<String>, out: MutableSet<String>) {
        val visited = mutableSetOf<String>()
        val pending = ArrayDeque(paths)
        while (pending.isNotEmpty()) {
            val path = pending.removeFirst()
            // The visited set ends cycles, such as two files that reference each other.
            if (!visited.add(path)) continue
            val text = project.settings.read(path) ?: continue
            out += parseRequirementNames(text)

            for (nested in Requirements.parseRequirementPaths(text)) {
                pending.add(resolveRelativePath(path, nested) ?: continue)
            }
        }
    }

    /**
     * Resolves ref against the directory of the including file and normalizes it. Absolute
     * results, results that climb out of the project through .., and empty results return null.
     * For example, from req/dev.txt, ../base.txt normalizes to base.txt.
     */
    private fun resolveRelativePath(from: String, ref: String): String? {
        val parts = runCatching {
            Path.of(PathUtils.join(PathUtils.parentDir(from), ref)).normalize()
        }.getOrNull() ?: return null
        return parts.takeIf { !it.isAbsolute && !it.startsWith("..") }
            ?.joinToString("/")
            ?.takeIf(String::isNotEmpty)
    }

    /**
     * Normalizes the query, so Foo_Bar matches a stored foo-bar.
     */
    fun containsPackage(names: Set<String>, name: String): Boolean = name.normalizeName() in names

    /**
     * Lowercases the string and collapses each run of -, _ or . into one hyphen; Zope.Interface__x
     * becomes zope-interface-x.
     */
    fun String.normalizeName(): String {
        val builder = StringBuilder()
        var lastWasSeparator = false
        for (char in lowercase()) {
            when (char) {
                '-', '_', '.' -> {
                    if (!lastWasSeparator) builder.append('-')
                    lastWasSeparator = true
                }
                else -> {
                    builder.append(char)
                    lastWasSeparator = false
                }
            }
        }
        return builder.toString()
    }

    fun String.requirementName(): String? = Requirements.parseRequirement(this)?.name?.normalizeName()

    private fun addCondaDependencies(text: String, deps: MutableSet<String>) {
        // YAML that fails to parse adds nothing.
        val root = runCatching { yamlMapper.readTree(text) }.getOrNull() ?: return
        root.path("dependencies").values().forEach { dep ->
            if (dep.isString) {
                dep.asString().requirementName()?.let(deps::add)
                return@forEach
            }
            // A mapping entry contributes the string specs in its pip list, if it has one.
            dep.path("pip").values().map { it.takeIf(JsonNode::isString)?.asString()?.requirementName() }.filterNotNull()
                .forEach(deps::add)
        }
    }

    private fun parseRequirementNames(text: String): List<String> =
        Requirements.parseRequirements(text).map { it.name.normalizeName() }

    // A requirements file is a .txt/.in file either at the top level with "requirements" in its name
    // or directly inside a "requirements" directory.
    private fun isRequirementsFile(path: String): Boolean {
        val name = path.substringAfterLast('/')
        val dir = path.substringBeforeLast('/', "")
        // && binds tighter than ||, so the name must contain requirements only at the top level;
        // docs/requirements.txt is rejected, while requirements/dev.in is accepted.
        return (name.endsWith(".txt") || name.endsWith(".in")) &&
            (dir.isEmpty() && name.contains("requirements") || dir == "requirements")
    }
}
