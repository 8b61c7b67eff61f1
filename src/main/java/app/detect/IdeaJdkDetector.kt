package app.detect

import com.altatix.projectmodel.machine.JetBrainsSdks
import com.altatix.projectmodel.usage.Usage
import com.altatix.projectmodel.version.Version

import org.w3c.dom.Element
import org.w3c.dom.NodeList

/**
 * SDK usages from the project's JetBrains IDE config.
 *
 * - `.idea/misc.xml` `<component name="ProjectRootManager" project-jdk-name=...>` is the **project
 *   SDK**; a `project-jdk-type` starting with "Python" makes it a Python SDK.
 * - `<option name="gradleJvm" value=...>` in `.idea/gradle.xml` (under a gradle-driven project
 *   only) is the JDK IntelliJ runs Gradle on. `#GRADLE_LOCAL_JAVA_HOME` means
 *   `.gradle/config.properties` `java.home`; `#JAVA_HOME` means the environment's `JAVA_HOME`;
 *   `#USE_PROJECT_JDK` adds nothing.
 *
 * An SDK name found among the JetBrains SDKs under the user home resolves to that SDK's home;
 * otherwise the name itself gives the version and vendor.
 */
class IdeaJdkDetector : UsageFinder {

    override fun findUsages(ctx: UsageContext): List<Usage> {
        val modules = ctx.listCandidates()

        // getElementsByTagName returns only descendants, so the element itself is checked too. A
        // null document gives an empty list.
        fun findElements(doc: Element?, name: String) = buildList {
            doc ?: return@buildList
            if (doc.tagName == name) add(doc)
            val children: NodeList = doc.getElementsByTagName(name)
            for (n in 0 until children.length) add(children.item(n) as Element)
        }
        // The JetBrains SDK list is read only when a named SDK must be resolved, not for
        // #JAVA_HOME or #GRADLE_LOCAL_JAVA_HOME.
        val sdks by lazy { JetBrainsSdks.readSdks(ctx.userHome) }
        fun jdkUsage(kind: String, name: String, why: String, file: String, line: Int?): Usage {
            // The name must match exactly; with no match, the name itself is parsed for version
            // and vendor.
            val sdk = sdks.firstOrNull { it.name == name }
            return if (sdk != null)
                Usage(
                    kind, Usage.IDE, why,
                    ctx.resolveUserPath(sdk.home.toString()),
                    file = file, line = line,
                ) else
                Usage(kind, Usage.IDE, why, version = Version.parse(name), vendor = JdkVendors.vendorFromName(name), file = file, line = line)
        }
        return buildList {
            // Both IDE files are read only from the first candidate with a readable misc.xml.
            // Without one, gradle.xml is not consulted and nothing is returned.
            val project = modules.firstOrNull { ctx.files.read(ctx.joinPath(it, MISC)) != null } ?: return@buildList
            val misc = ctx.joinPath(project, MISC)
            ctx.files.read(misc)?.let(LineNumberedXml::parseDocument)?.let { doc ->
                val root = findElements(doc, "component").find { it.getAttribute("name") == "ProjectRootManager" }
                // A missing or blank project-jdk-name adds no usage.
                val name = root?.getAttribute("project-jdk-name")?.takeIf(String::isNotEmpty)
                val jdkType = root?.getAttribute("project-jdk-type").orEmpty()
                val kind = if (jdkType.startsWith("Python")) "python" else "jdk"
                // A project SDK whose type starts with "Python" is an interpreter, not a JDK.
                name?.let { add(jdkUsage(kind, it, "IntelliJ's project SDK for this project", misc, root?.let(LineNumberedXml::lineOf))) }
            }
            val gr = ctx.joinPath(project, GRADLE_XML)
            if (ctx.buildTool == BUILD_GRADLE)
                ctx.files.read(gr)?.let(LineNumberedXml::parseDocument)?.let { doc ->
                    val root = findElements(doc, "option").find { it.getAttribute("name") == "gradleJvm" }
                    val value = root?.getAttribute("value")?.takeIf(String::isNotEmpty)
                    val line = root?.let(LineNumberedXml::lineOf)
                    val why = "IntelliJ runs Gradle on it for this project"
                    when (value) {
                        // A missing value or #USE_PROJECT_JDK adds no usage of its own.
                        null, "#USE_PROJECT_JDK" -> {}
                        "#JAVA_HOME" -> ctx.environment[ENV_JAVA_HOME]?.let { add(Usage("jdk", Usage.IDE, why, ctx.resolveUserPath(it), file = gr, line = line)) }
                        "#GRADLE_LOCAL_JAVA_HOME" -> ctx.files.read(ctx.joinPath(project, GRADLE_CONFIG))
                            ?.let { MavenVersionFinder.propertyValue(it, "java.home") }
                            ?.let { add(Usage("jdk", Usage.IDE, why, ctx.resolveUserPath(it.replace("\\:", ":")), file = gr, line = line)) }
                        else -> add(jdkUsage("jdk", value, why, gr, line))
                    }
                }
        }
    }

    private companion object {
        const val MISC = ".idea/misc.xml"
        const val GRADLE_XML = ".idea/gradle.xml"
        const val GRADLE_CONFIG = ".gradle/config.properties"
        const val ENV_JAVA_HOME = "JAVA_HOME"
        const val BUILD_GRADLE = "gradle"
    }
}
