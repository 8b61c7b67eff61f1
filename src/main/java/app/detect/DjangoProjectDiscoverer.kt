package app.detect

import com.altatix.projectmodel.python.django.DjangoCommand
import com.altatix.projectmodel.python.django.DjangoProject
import com.altatix.projectmodel.python.django.DjangoSettingsModule

/**
 * Collects the inventory of a Django project: its `manage.py`, the settings module, the parsed
 * settings and the custom management commands of its app packages.
 */
object DjangoProjectDiscoverer {

    /**
     * Counts only directories, not the file name: `proj/conf/wsgi.py` is 2 deep. A hidden or
     * ignored directory anywhere in the path rejects it.
     */
    private fun isAppPath(path: String, depth: Int): Boolean =
        path.split('/').dropLast(1).let { parts ->
            parts.size <= depth && parts.all { it !in IGNORED_DIRS && !it.startsWith(".") }
        }

    fun discoverProject(paths: List<String>, readFile: (String) -> String?): DjangoProject? {
        val managePy = "manage.py".takeIf { it in paths }
        val manageContent = managePy?.let(readFile)

        // A manage.py that does not import django belongs to something else.
        val importsDjango = manageContent?.let { PythonModuleSummary.parse(it).importNames.contains("django") } == true
        // This also returns null when manage.py is listed but readFile gives null for it, since
        // importsDjango is then false.
        if (managePy != null && !importsDjango) return null

        // The settings module named in manage.py comes first. Without a plain name there, the first
        // asgi.py or wsgi.py that names one stands in, and else whatever manage.py gave.
        val fromManage = manageContent?.let { DjangoSettingsModule.parse("manage.py", it) }
        // Only the first 8 entry points, shallowest first, are read.
        val settingsModule = fromManage?.takeIf { it.module != null }
            ?: findEntryPoints(paths).asSequence().take(8)
                .mapNotNull { parseSettingsModule(readFile, it) }
                .firstOrNull { it.module != null }
            ?: fromManage

        // Neither a manage.py nor a settings module: not a Django project.
        if (managePy == null && settingsModule == null) return null

        val modulePaths = ModulePathResolver(paths)
        val notes = mutableListOf<String>()
        val moduleName = settingsModule?.module
        val moduleFile = moduleName?.let(modulePaths::resolveModule)
        // Only the first matching reason is noted.
        when {
            settingsModule == null ->
                notes += "No DJANGO_SETTINGS_MODULE is set in manage.py, asgi.py or wsgi.py, so its settings are not known."
            moduleName == null ->
                notes += "DJANGO_SETTINGS_MODULE in ${settingsModule.file} line ${settingsModule.line} is not a plain string, so its settings are not known."
            moduleFile == null ->
                notes += "The settings module $moduleName is not a file of this project."
        }

        val parsed = moduleFile?.let { SettingsParser(modulePaths, readFile).readSettings(it) }
        val settings = parsed?.copy(apps = parsed.apps.map {
            it.copy(folder = resolveModulePath(modulePaths, it.entry))
        })
        notes += parsed?.notes.orEmpty()

        // With settings that are not complete, apps the settings do not name are searched for
        // commands as well.
        val settingsConfirmed = settings?.complete == true
        val appPackages = settings?.apps.orEmpty()
        // distinct keeps two entries that resolve to one folder from searching it twice.
        val installedFolders = appPackages.mapNotNull { it.folder }.distinct()
        // Without any settings, settingsConfirmed is false as well, so every app with commands is
        // searched.
        val commands = findCommands(paths, readFile, installedFolders, !settingsConfirmed)

        return DjangoProject(managePy, settingsModule, moduleFile, settings, commands, notes)
    }

    /** The asgi.py and wsgi.py files at most three directories deep, shallowest first, then by path. */
    private fun findEntryPoints(paths: List<String>): List<String> =
        paths.filter { it.substringAfterLast('/') in ASGI_WSGI && isAppPath(it, 3) }
            .sortedWith(compareBy({ it.count { c -> c == '/' } }, { it }))

    /**
     * Resolve an app entry to the directory of the project that carries it.
     *
     * The full path is checked first as a directory. An entry that names an object such as
     * `app.apps.AppConfig` is then looked up without its last part, as a directory or else as the
     * directory of its module file. Returns null when this project does not carry the path.
     */
    private fun resolveModulePath(modulePaths: ModulePathResolver, module: String): String? {
        modulePaths.findModuleDir(module)?.let { return it }
        // An object such as `app.models.App` is stored whole. Drop its own name to find the module.
        val moduleName = module.substringBeforeLast('.', missingDelimiterValue = "").ifEmpty { return null }
        modulePaths.findModuleDir(moduleName)?.let { return it }
        // `app.models.App` falls back to `app/models.py`, giving `app`. A module file at the
        // project root has no directory, so null.
        return modulePaths.resolveModule(moduleName)?.let { it.substringBeforeLast('/', missingDelimiterValue = "").ifEmpty { null } }
    }

    /**
     * Finds the custom management commands, the files in `<app>/management/commands/` of app
     * directories at most four levels deep. The installed apps are searched in their own order,
     * followed by the other apps when [includeUnlistedApps] is set. At most 40 command files are read.
     */
    private fun findCommands(
        paths: List<String>,
        readFile: (String) -> String?,
        installedApps: List<String>,
        includeUnlistedApps: Boolean
    ): List<DjangoCommand> {
        val candidatesByApp = linkedMapOf<String, MutableList<String>>()
        // Sorting keeps commands in path order within an app, and the linked map keeps unlisted
        // apps in path order too.
        paths.sorted().forEach { path ->
            val segments = path.split('/')
            // At least one directory must sit above `management/commands`, so
            // `management/commands/x.py` at the root is skipped.
            if (segments.size >= 4 && segments[segments.size - 3] == "management" && segments[segments.size - 2] == "commands") {
                val filename = segments.last()
                // `/x` is appended because isAppPath drops the last segment as a file name, so the
                // app directory itself is checked, at most four deep. Names starting with `_`,
                // such as `__init__.py`, are not commands.
                if (filename.endsWith(".py") && !filename.startsWith("_") && isAppPath(segments.dropLast(3).joinToString("/") + "/x", 4)) {
                    candidatesByApp.getOrPut(segments.dropLast(3).joinToString("/")) { mutableListOf() }.add(path)
                }
            }
        }
        // The installed apps in their own order, then, if asked, the apps that the settings never name.
        val nonInstalledApps = if (includeUnlistedApps) candidatesByApp.keys.filter { it !in installedApps } else emptyList()
        val orderedApps = installedApps.filter { it in candidatesByApp } + nonInstalledApps

        val commands = mutableListOf<DjangoCommand>()
        var remainingBudget = 40
        orderedApps.forEach { app ->
            candidatesByApp.getValue(app).forEach { path ->
                if (remainingBudget-- <= 0) return commands
                val content = readFile(path) ?: return@forEach
                findCommandLine(content)?.let { line ->
                    commands += DjangoCommand(path.substringAfterLast('/').removeSuffix(".py"), app, path, line)
                }
            }
        }
        return commands
    }

    /** The line of the top-level `Command` class whose base class name ends in `Command`, or null. */
    private fun findCommandLine(content: String): Int? {
        // A plain text check avoids parsing files that cannot hold the class.
        if ("Command" !in content) return null
        // A source the parser cannot read yields no command.
        val tree = runCatching { SyntaxParser.parse("python", content) }.getOrNull() ?: return null
        tree.root().children().forEach { statement ->
            val definition = statement.takeIf { it.type() == "decorated_definition" }?.child("definition") ?: statement
            if (definition.type() != "class_definition") return@forEach
            val isCommand = definition.child("name")?.let(tree::text) == "Command" && tree.extendsCommand(definition)
            if (isCommand) definition.line()?.let { return it }
        }
        return null
    }

    /** Whether a direct base class of the class, read from the parse tree, has a name ending in `Command`. */
    private fun SyntaxTree.extendsCommand(definition: SyntaxNode): Boolean =
        (definition.child("superclasses")?.let { SyntaxNodeReader.nonExtraChildren(it) } ?: emptyList()).any { base ->
            val name = when (base.type()) {
                "identifier" -> text(base)
                "attribute" -> base.child("attribute")?.let(this::text)
                else -> null
            }
            // For `management.BaseCommand` only the last name is read. Calls and other base forms
            // give null and never match.
            name?.endsWith("Command") == true
        }

    private fun parseSettingsModule(readFile: (String) -> String?, path: String): DjangoSettingsModule? = readFile(path)?.let { DjangoSettingsModule.parse(path, it) }

    private val ASGI_WSGI = setOf("asgi.py", "wsgi.py")

    private val IGNORED_DIRS = setOf(
        "venv", "env", "site-packages", "node_modules", "build", "dist",
        "docs", "__pycache__", "tests", "test"
    )
}
