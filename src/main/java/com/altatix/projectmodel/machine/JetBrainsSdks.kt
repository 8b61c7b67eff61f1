package com.altatix.projectmodel.machine

import app.detect.XmlDocs
import java.nio.file.Files
import java.nio.file.Path

/**
 * The SDKs the JetBrains IDEs know, read from each IDE's `options/jdk.table.xml`.
 */
object JetBrainsSdks {
    /** One SDK: its [name] in the IDE, its [type] ("JavaSDK", "Python SDK"...) and its [home]. */
    data class Sdk(val name: String, val type: String, val home: Path)

    /** Where the IDEs keep their per-version config directories, relative to the user home. */
    private val configRoots = listOf(
        ".config/JetBrains",
        "Library/Application Support/JetBrains",
        "AppData/Roaming/JetBrains",
        ".config/Google",
        "Library/Application Support/Google",
    )

    /**
     * Every SDK in the IDE configs under [userHome], once per home. `$USER_HOME$` in a home stands
     * for [userHome]; entries without a name, type or home are skipped.
     */
    fun readSdks(userHome: Path): List<Sdk> = configRoots
        .map { userHome.resolve(it) }
        .filter { Files.isDirectory(it) }
        .flatMap { root -> Files.list(root).use { dirs -> dirs.sorted().toList() } }
        .mapNotNull { dir -> runCatching { Files.readString(dir.resolve("options/jdk.table.xml")) }.getOrNull() }
        .mapNotNull { XmlDocs.parse(it) }
        .flatMap { doc ->
            XmlDocs.findElements(doc, "jdk").mapNotNull { jdk ->
                val name = XmlDocs.findValue(jdk, "name") ?: return@mapNotNull null
                val type = XmlDocs.findValue(jdk, "type") ?: return@mapNotNull null
                val home = XmlDocs.findValue(jdk, "homePath") ?: return@mapNotNull null
                Sdk(name, type, Path.of(home.replace("\$USER_HOME\$", userHome.toString())))
            }
        }
        .distinctBy { it.home }
}
