/*
 * Reads the nearest .vscode/settings.json and reports the JDK, Go and Python locations it
 * configures as IDE usages. The parser accepts comments and trailing commas. Each path is resolved
 * through the context and tagged with the settings file and the line of its key.
 */
package app.detect

import com.altatix.projectmodel.usage.Usage
import tools.jackson.core.json.JsonReadFeature
import tools.jackson.databind.json.JsonMapper

class VsCodeSettingsDetector : UsageFinder {

    private companion object {
        private val JSON_MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS, JsonReadFeature.ALLOW_TRAILING_COMMA)
            .build()
    }

    override fun findUsages(context: UsageContext): List<Usage> {
        // Candidate directories are tried in listCandidates order, and only the first readable
        // settings file is used.
        val (settingsPath, settingsText) = context.listCandidates().firstNotNullOfOrNull { dir ->
            val path = context.joinPath(dir, ".vscode/settings.json")
            context.files.read(path)?.let { path to it }
        } ?: return emptyList()

        // Unparseable JSON gives no usages at all.
        val settings = runCatching { JSON_MAPPER.readTree(settingsText) }.getOrNull()
            ?: return emptyList()

        val usages = ArrayList<Usage>()

        // The build JDK is the path of the first runtimes entry marked default. A missing or
        // non-array key, no default entry, or a non-string path all give null.
        val javaRuntimes = settings.path("java.configuration.runtimes").takeIf { it.isArray }?.values()?.toList() ?: emptyList()
        val defaultRuntime = javaRuntimes.firstOrNull { it.path("default").asBoolean(false) }
        val builtWith = defaultRuntime?.let { it.path("path").takeIf { path -> path.isString }?.asString() }
        fun addUsage(category: String, key: String, path: String?, source: String) {
            // Null or blank paths add nothing, so absent or non-string keys are skipped.
            if (path.isNullOrBlank()) return
            usages.add(Usage(category, Usage.IDE, source, context.resolveUserPath(path), file = settingsPath,
                line = JsonLineFinder.findLine(settingsText, listOf(key))))
        }

        addUsage("jdk", "java.configuration.runtimes", builtWith, "VS Code builds this project with it")
        // The Gradle Java home only counts for Gradle projects.
        if (context.buildTool == "gradle") {
            addUsage("jdk", "java.import.gradle.java.home", settings.path("java.import.gradle.java.home").takeIf { it.isString }?.asString(), "VS Code runs Gradle on it")
        }
        addUsage("go", "go.goroot", settings.path("go.goroot").takeIf { it.isString }?.asString(), "VS Code's Go uses it")
        addUsage("python", "python.defaultInterpreterPath", settings.path("python.defaultInterpreterPath").takeIf { it.isString }?.asString(), "VS Code's interpreter for this project")

        return usages
    }
}
