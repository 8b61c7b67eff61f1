/*
 * Finds tox environments in a project and turns each into a script run with "-e <env>".
 * resolveScripts tries the sources in order and returns at the first one that reads and parses, so
 * an unreadable tox.ini falls through to setup.cfg. Ini content, including the inline
 * legacy_tox_ini string, goes through scriptsFromConfig, and TOML tables go through
 * scriptsFromToml. Both call a shared builder that attaches the file and a line for each env.
 */
package app.detect

import com.altatix.projectmodel.TomlTree
import com.altatix.projectmodel.python.script.PythonScript
import tools.jackson.databind.JsonNode

/**
 * tox — source precedence: tox.ini > setup.cfg [tox:tox] > tox.toml >
 * pyproject [tool.tox]. [tool.tox] may carry an inline legacy_tox_ini,
 * which is then parsed as ini. Each env becomes a `tox -e <env>` script.
 */
class ToxScripts : ScriptProvider
{
    override val id = "tox"
    private val source = "tox"

    override fun resolveScripts(project: PythonProject,
                                names: Set<String>): List<PythonScript>
    {
        val installed = RequirementsCollector.containsPackage(names, source)
        // Every script shares one installed flag and gets the arguments "-e" and the env name.
        val newToxScript = { name: String, file: String, startLine: Int? ->
            PythonScript(
                name, id, file, startLine, source,
                listOf("-e", name), installed = installed)
        }

        // tox.ini — takes precedence over everything
        project.findFile("tox.ini")?.let { toxIni ->
            val config = project.settings.read(toxIni)
                ?.let { IniFile.parse(it) }
            if (config != null)
                return scriptsFromConfig(
                    config, "tox", toxIni, newToxScript)
        }
        // setup.cfg [tox:tox]
        project.findFile("setup.cfg")?.let { setupCfg ->
            val config = project.settings.read(setupCfg)
                ?.let { IniFile.parse(it) }
            // setup.cfg only counts when it has a [tox:tox] section; otherwise the search
            // continues.
            if (config?.sections?.containsKey("tox:tox") == true)
                return scriptsFromConfig(
                    config, "tox:tox", setupCfg, newToxScript)
        }
        // tox.toml — no enclosing section name
        project.findFile("tox.toml")?.let { toxToml ->
            val toml = project.readToml(toxToml)
            if (toml != null)
                return scriptsFromToml(toml, emptyList(), toxToml,
                                       project, newToxScript)
        }
        // pyproject [tool.tox] — envs come from legacy_tox_ini OR the
        // declarative tables as written (not merged)
        val toxSection = project.getToolSection(source) ?: return emptyList()
        val pyproject = PathUtils.join(project.subdir, "pyproject.toml")
        val legacy = toxSection.path("legacy_tox_ini")
            .takeIf { it.isString }?.asString()
        if (legacy != null)
        {
            // lines inside the inline ini are offset by the key's own line
            val anchor = project.settings
                .read(pyproject)
                ?.let { TomlTree.parse(it) }
                ?.lineOf(listOf("tool", "tox"), "legacy_tox_ini")
            return scriptsFromConfig(
                IniFile.parse(legacy), "tox", pyproject)
            { name, file, lineNumber ->
                newToxScript(
                    name, file,
                    lineNumber?.let { anchor?.plus(it) })
            }
        }
        return scriptsFromToml(
            toxSection, listOf("tool", "tox"), pyproject,
            project, newToxScript)
    }

    private fun scriptsFromConfig(
        config: IniFile, baseSection: String, file: String,
        scriptBuilder: (String, String, Int?) -> PythonScript
    ): List<PythonScript>
    {
        // env_list takes priority over the older envlist spelling.
        val environments = config.getValue(
            baseSection, "env_list")
            ?: config.getValue(baseSection, "envlist")
        val baseEnvironments = environments
            ?.let(BraceExpander::expand) ?: emptyList()
        // Every [testenv:...] header is brace-expanded too, with each env mapped to its section's
        // line. If two headers yield the same env, toMap keeps the later one.
        val overrides = config.sections.keys
            .filter { it.startsWith("testenv:") }
            .associateWith { it.removePrefix("testenv:").trim() }
            .flatMap { (sectionName, expression) ->
                BraceExpander.expand(expression)
                    .map { envName -> envName to config.sectionLines[sectionName] }
            }.toMap()
        // Suppose envlist "py{311,312}" plus [testenv:lint]: this gives py311, py312 and lint.
        // lint points at its own section, the py envs without sections point at the base section,
        // and .pkg envs are dropped.
        return (baseEnvironments + overrides.keys).distinct()
            .filterNot { it.endsWith(".pkg") }
            .map { envName -> scriptBuilder(
                envName, file,
                overrides[envName] ?: config.sectionLines[baseSection]) }
    }

    private fun scriptsFromToml(
        toxToml: JsonNode, prefix: List<String>,
        file: String, project: PythonProject,
        scriptBuilder: (String, String, Int?) -> PythonScript
    ): List<PythonScript>
    {
        val lines = project.settings.read(file)
            ?.lines().orEmpty()
        // Non-string entries of the env_list array are skipped.
        val environments = toxToml.path("env_list").values()
            .mapNotNull { if (it.isString) it.asString() else null }
        val names = (environments + toxToml.path("env").propertyNames())
            .distinct().filterNot { it.endsWith(".pkg") }
        // Lines are looked up under prefix + "env": ["env", name] in tox.toml and ["tool", "tox",
        // "env", name] in pyproject.
        return names.map { envName ->
            scriptBuilder(envName, file,
                          TomlLookup.resolveTomlLine(
                              lines, prefix + "env", envName))
        }
    }

    private companion object
}
