/*
 * Recognises a conda project by an environment.yml (or environment.yaml) file and turns that file
 * into what the PythonTool interface asks for: detection evidence, candidate environment
 * directories, a sync command, a run-command prefix and the Python version requirement. Each
 * method finds the file again through findEnvironmentFile and, when it needs the contents, parses
 * them as YAML through parseEnvironmentFile. A missing, unreadable or malformed file gives null
 * there, so callers get null or empty results rather than exceptions. Environment directories come
 * from the file's prefix when one is set, otherwise from its name joined onto envs directories
 * gathered from environment variables and usual install roots.
 */
package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.python.manager.EnvironmentCandidate
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonSync
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper
import java.io.File
import java.nio.file.Path

class CondaLocator : PythonTool {
    override val id: String = "conda"

    override val label: String = "conda"

    override val installCommand: List<String> = listOf("brew", "install", "--cask", "miniforge")

    /**
     * The evidence text keeps only the part after the last slash, so a found path of
     * "sub/environment.yaml" reads "environment.yaml is conda's".
     */
    override fun detect(project: PythonProject): Decided<String>? =
        findEnvironmentFile(project)?.let { file ->
            Decided(
                value = id,
                evidence = Evidence(file, null, "${file.substringAfterLast('/')} is conda's")
            )
        }

    override fun findEnvironments(project: PythonProject): List<EnvironmentCandidate> {
        val spec = parseEnvironmentFile(project) ?: return emptyList()
        // A prefix wins over a name: if machine.place cannot resolve the prefix, the result is
        // empty and the name is never tried.
        spec.path("prefix").stringValueOrNull()?.let { prefix ->
            val prefixDir = project.machine.place(prefix, project.projectDir)
            return listOfNotNull(prefixDir?.let {
                EnvironmentCandidate(
                    it,
                    "the prefix environment.yml gives"
                )
            })
        }
        // A name failing isValidEnvName gives no candidates; a valid name such as "ml" gives one
        // candidate per envs directory, so three directories give three "<dir>/ml" paths.
        val name = spec.path("name").stringValueOrNull().takeIf { it != null && isValidEnvName(it) }
            ?: return emptyList()
        return candidateEnvDirs(project).map { envsDir ->
            EnvironmentCandidate(
                envsDir.resolve(name),
                "conda's environment \"$name\" (named in environment.yml)"
            )
        }
    }

    override fun getSync(project: PythonProject): PythonSync? {
        val file = findEnvironmentFile(project) ?: return null
        // Only the file name goes to -f; any directory part returned by findFile is dropped.
        return PythonSync(words = listOf("conda", "env", "create", "-f", file.substringAfterLast('/')))
    }

    /**
     * Unlike findEnvironments, the prefix is passed as written rather than resolved, and the name
     * is not checked by isValidEnvName. With no file, an unparsable one, or neither key, the bare
     * "conda run --no-capture-output" prefix is returned.
     */
    override fun getRunCommand(project: PythonProject): List<String> {
        val spec = parseEnvironmentFile(project)
        spec?.let {
            it.path("prefix").stringValueOrNull()?.let { prefix ->
                return listOf("conda", "run", "--no-capture-output", "-p", prefix)
            }
            it.path("name").stringValueOrNull()?.let { name ->
                return listOf("conda", "run", "--no-capture-output", "-n", name)
            }
        }
        return listOf("conda", "run", "--no-capture-output")
    }

    override fun findPythonSpecs(project: PythonProject): List<Decided<VersionSpec>> {
        val file = findEnvironmentFile(project) ?: return emptyList()
        val spec = parseEnvironmentFile(project) ?: return emptyList()
        val dependencies = spec.path("dependencies")
        // Non-string dependency entries, such as a nested pip mapping, are skipped. Only "python"
        // alone or followed by =, space, >, < or ! matches, so "python-dateutil" does not count.
        // The first match wins.
        val python = dependencies.values()
            .mapNotNull { it.stringValueOrNull()?.trim() }
            .firstOrNull { entry ->
                entry == "python" || entry.startsWith("python=") || entry.startsWith("python ") ||
                        entry.startsWith("python>") || entry.startsWith("python<") || entry.startsWith("python!")
            } ?: return emptyList()

        // If PythonSpecParser.parse returns null, the list is empty.
        return listOfNotNull(PythonSpecParser.parse(python)).map {
            Decided(
                value = it,
                evidence = Evidence(
                    file,
                    null,
                    "$python in environment.yml"
                )
            )
        }
    }

    private fun findEnvironmentFile(project: PythonProject): String? =
        project.findFile("environment.yml") ?: project.findFile("environment.yaml")

    private fun parseEnvironmentFile(project: PythonProject): JsonNode? {
        val file = findEnvironmentFile(project) ?: return null
        val text = project.settings.read(file) ?: return null
        return runCatching { yamlMapper.readTree(text) }.getOrNull()
    }

    /**
     * Rejects blank names, names containing slash, backslash, space, colon, hash or NUL, and names
     * made only of dots such as "..", so the resolved path stays a single child of the envs
     * directory.
     */
    private fun isValidEnvName(name: String): Boolean =
        name.isNotBlank() &&
                name.none { it in "/\\ :#\u0000" } &&
                name.any { it != '.' }

    /**
     * Order sets priority: CONDA_ENVS_PATH entries, then the active environment's envs directory,
     * MAMBA_ROOT_PREFIX/envs, home roots, ~/.conda/envs and system roots. distinct keeps the first
     * occurrence of each path.
     */
    private fun candidateEnvDirs(project: PythonProject): List<Path> {
        val machine = project.machine
        val dirs = mutableListOf<Path>()

        // CONDA_ENVS_PATH is a list of environments directories separated by the platform path separator
        machine.variable("CONDA_ENVS_PATH")
            ?.split(File.pathSeparatorChar)
            ?.filter { it.isNotBlank() }
            ?.mapNotNull { resolvePlace(machine, project, it) }
            ?.let { dirs += it }

        // CONDA_PREFIX is the active environment directory
        machine.variable("CONDA_PREFIX")
            ?.let { resolvePlace(machine, project, it) }
            ?.let { active ->
                if (active.parent?.fileName?.toString() == "envs") {
                    // An active prefix like /x/miniforge3/envs/ml already sits in an envs
                    // directory, so /x/miniforge3/envs is added.
                    dirs.add(active.parent)
                } else {
                    // Otherwise the prefix is taken as a base install, so /x/miniforge3 gives
                    // /x/miniforge3/envs.
                    dirs.add(active.resolve("envs"))
                }
            }

        // MAMBA_ROOT_PREFIX is the root that may contain environments
        machine.variable("MAMBA_ROOT_PREFIX")
            ?.let { resolvePlace(machine, project, it) }
            ?.let { dirs.add(it.resolve("envs")) }

        // Typical places by default
        for (root in homeEnvRoots) {
            dirs.add(machine.home.resolve(root).resolve("envs"))
        }
        dirs.add(machine.home.resolve(".conda/envs"))
        for (root in systemEnvRoots) {
            dirs.add(Path.of(root).resolve("envs"))
        }

        return dirs.distinct()
    }

    /**
     * These overrides only forward to the interface defaults.
     */
    override fun getAddDevCommand(project: PythonProject, name: String): List<String>? = super.getAddDevCommand(project, name)

    override fun getAddCommand(project: PythonProject, name: String, version: String?): List<String>? = super.getAddCommand(project, name, version)

    override fun getRemoveCommand(project: PythonProject, name: String, version: String?): List<String>? = super.getRemoveCommand(project, name, version)

    override val program: String?
        get() = super.program

    companion object {
        /**
         * One mapper is shared by every CondaLocator instance.
         */
        private val yamlMapper: YAMLMapper = YAMLMapper.builder().build()

        private val homeEnvRoots = listOf(
            "miniforge3", "mambaforge", "miniconda3", "anaconda3", "micromamba",
            "opt/miniconda3", "opt/anaconda3"
        )

        private val systemEnvRoots = listOf(
            "/opt/homebrew/Caskroom/miniforge/base",
            "/opt/homebrew/Caskroom/miniconda/base",
            "/opt/miniconda3",
            "/opt/anaconda3",
            "/opt/conda"
        )

        /**
         * Uses the project directory as the base for machine.place; null means the value could not
         * be placed.
         */
        private fun resolvePlace(
            machine: PythonMachine,
            project: PythonProject,
            raw: String
        ): Path? = machine.place(raw, project.projectDir)
    }
}

// The node's text if it is a string node, otherwise null
private fun JsonNode.stringValueOrNull(): String? =
    (if (isString()) this else null)?.asString()
