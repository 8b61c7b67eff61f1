/*
 * Extracts project paths and their line numbers from a .NET solution, using the XML reader for
 * .slnx names and a line-by-line regex scan for any other name. Both paths turn backslashes into
 * forward slashes, and text-format lines are counted from 1.
 */
package app.detect

import com.altatix.projectmodel.dotnet.SolutionProject
import org.w3c.dom.Element

/** Parser for .NET solution files (.sln and .slnx). */
object SolutionParser {
    /** Parse a solution file into a list of SolutionProject entries. */
    fun parseSolution(fileName: String, content: String): List<SolutionProject> =
        when {
            fileName.endsWith(".slnx") -> parseSlnxProjects(content)
            else -> parseSlnTextProjects(content)
        }

    private fun parseSlnxProjects(text: String): List<SolutionProject> {
        val root = LineNumberedXml.parseDocument(text.removePrefix("\uFEFF")) ?: return emptyList()
        return buildList { collectProjects(root, this) }
    }

    /**
     * Recurses into Folder elements so projects nested at any depth are found, and adds direct
     * Project children before those inside folders.
     */
    private fun collectProjects(root: Element, into: MutableList<SolutionProject>) {
        LineNumberedXml.childrenByTag(root, "Project").forEach { project ->
            val path = project.getAttribute("Path").takeIf { it.isNotEmpty() } ?: return@forEach
            val line = LineNumberedXml.lineOf(project) ?: 1
            into.add(SolutionProject(path.replace('\\', '/'), line))
        }
        LineNumberedXml.childrenByTag(root, "Folder").forEach { folder ->
            collectProjects(folder, into)
        }
    }

    private fun parseSlnTextProjects(text: String): List<SolutionProject> =
        text.lineSequence().withIndex().mapNotNull { (i, line) -> line.parseProjectLine(i) }.toList()

    private fun String.parseProjectLine(index: Int): SolutionProject? {
        val match = projectLineRegex.find(this) ?: return null
        val path = match.groupValues[1].replace('\\', '/')
        // Drops entries whose path is not a .csproj, .fsproj or .vbproj file.
        if (!projectFileRegex.containsMatchIn(path)) return null
        return SolutionProject(path, index + 1)
    }

    /**
     * Captures the second quoted field, the path, from a line such as Project("{GUID}") = "Name",
     * "Path".
     */
    private val projectLineRegex = Regex(
        "^Project\\(\"\\{[0-9A-Fa-f-]+}\"\\)\\s*=\\s*\"[^\"]*\",\\s*\"([^\"]+)\"",
    )

    private val projectFileRegex = Regex("\\.(cs|fs|vb)proj$")
}
