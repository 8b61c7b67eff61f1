package app.detect

import app.detect.LineNumberedXml.childTextByTag
import app.detect.LineNumberedXml.childrenByTag
import app.detect.LineNumberedXml.lineOf
import com.altatix.projectmodel.maven.MavenDeclared
import com.altatix.projectmodel.maven.MavenPlugin
import com.altatix.projectmodel.maven.MavenPom
import org.w3c.dom.Element

/**
 * Reads Maven poms through a file source and resolves a module's effective coordinates, properties, managed
 * versions and BOM imports by walking its parent chain. Caches parses.
 */
class PomResolver(private val readFile: (String) -> String?) {

    constructor(fs: FileView) : this({ path -> fs.read(path) })

    private val pomCache = HashMap<String, MavenPom?>()

    /** Read + parse the pom at [path]; null when there's no such file. Cached per resolver. */
    fun loadPom(path: String): MavenPom? {
        val key = normalizePath(path) ?: return null
        // A missing or unparseable file stores null, and getOrPut treats a null value as absent,
        // so such paths are read again on every call.
        return pomCache.getOrPut(key) {
            readFile(key)?.let { LineNumberedXml.parseDocument(it) }?.let { parsePom(key, it) }
        }
    }

    /** A `<module>` entry of [pom] resolved to a pom path (a directory gets `pom.xml`), or null when it escapes the root. */
    fun resolvePomPath(pom: MavenPom, module: String): String? {
        val path = normalizePath(PathUtils.join(PathUtils.parentDir(pom.path), module.trim())) ?: return null
        // Only a lowercase ".xml" suffix is taken as a file; anything else is treated as a
        // directory.
        return if (path.endsWith(".xml")) path else PathUtils.join(path, "pom.xml")
    }

    /** The poms of [pom]'s `<modules>` entries that can be loaded, in declaration order. */
    fun loadModules(pom: MavenPom): List<MavenPom> =
        pom.modules.mapNotNull { module -> resolvePomPath(pom, module)?.let { loadPom(it) } }

    /** The pom a module's `<parent>` block points at within the repo, or null (external / not found). */
    fun getParentPom(pom: MavenPom): MavenPom? {
        // Null when there is no `<parent>` block, its relativePath is blank, or the path leaves
        // the root.
        val rel = pom.parentPath ?: return null
        val parent = loadPom(rel) ?: return null
        // The resolved parent must be the artifact the `<parent>` block names; otherwise there is no parent.
        val declared = pom.parent ?: return parent
        // [declared] is "group:artifact", or ":artifact" when the `<parent>` block has no groupId.
        // For ":core", dGroup is null, so only the artifactId is compared.
        val dGroup = declared.substringBefore(':', missingDelimiterValue = "").takeIf { it.isNotEmpty() }
        val dArt = declared.substringAfter(':')
        return if (parent.artifactId == dArt && (dGroup == null || parent.groupId == dGroup)) parent else null
    }

    /** [pom] followed by its ancestors, nearest first, following parentPath as deep as the repo allows (bounded). */
    fun getLineage(pom: MavenPom): List<MavenPom> {
        val out = ArrayList<MavenPom>()
        val seen = HashSet<String>()
        var cur: MavenPom? = pom
        // seen.add returns false on a revisited path, so a parent cycle ends the walk; at most 16
        // poms are returned.
        while (cur != null && out.size < 16 && seen.add(cur.path)) {
            out.add(cur)
            cur = getParentPom(cur)
        }
        return out
    }

    /**
     * Substitute `${name}` / `${project.version}` etc. against [pom]'s own properties (and any ancestor's), and
     * opportunistically built-in project coordinates. Unresolved references are left literal. Repeated for up to 8 passes.
     */
    fun interpolate(pom: MavenPom, text: String?): String? {
        if (text == null || !text.contains("\${")) return text
        val lineage = getLineage(pom)
        val props = HashMap<String, String>()
        // Ancestor properties first so a concrete module's own properties override them.
        for (p in lineage.reversed()) props.putAll(p.properties)
        // The *nearest* ancestor that declares a coordinate wins — mirrors Maven. So a module with no own <version>
        // inherits its parent's (not its grandparent's). `pom` itself is in the lineage, so own values come first.
        lineage.firstNotNullOfOrNull { it.version }?.let { props["project.version"] = it }
        lineage.firstNotNullOfOrNull { it.groupId }?.let { props["project.groupId"] = it }
        // artifactId comes from [pom] alone; it is never taken from an ancestor.
        pom.artifactId?.let { props["project.artifactId"] = it }
        // project.parent.* always derive from the *immediate* parent, regardless of inheritance.
        (lineage.getOrNull(1)?.version ?: pom.parentVersion)?.let { props["project.parent.version"] = it }
        (lineage.getOrNull(1)?.groupId ?: pom.parent?.substringBefore(':', "")?.takeIf { it.isNotEmpty() })
            ?.let { props["project.parent.groupId"] = it }
        (lineage.getOrNull(1)?.artifactId ?: pom.parent?.substringAfter(':', "")?.takeIf { it.isNotEmpty() })
            ?.let { props["project.parent.artifactId"] = it }

        var current: String = text
        // Chained properties need several passes. With a=${b} and b=2, "${a}" becomes "${b}" and
        // then "2", and the third pass changes nothing.
        repeat(8) {
            val next = substitute(current, props)
            // Stops at a fixed point or when a pass would exceed 4096 chars, then returns the last
            // accepted text. A self-referencing property such as a=x${a} grows every pass and ends
            // here rather than expanding without limit.
            if (next == current || next.length > 4096) return current
            current = next
        }
        return current
    }

    /** Single-level pass: replace each `${name}` we know; leave unknown `${name}` literal. */
    private fun substitute(s: String, props: Map<String, String>): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val start = s.indexOf("\${", i)
            val end = if (start < 0) -1 else s.indexOf('}', start + 2)
            if (start < 0 || end < 0) {
                sb.append(s, i, s.length); break
            }
            // A nested `${` before the `}` → copy the outer span literally and resume at the inner `${`, so a literal
            // `${` in payload text never swallows a later near `}` into a bogus property key.
            val nested = s.indexOf("\${", start + 2)
            if (nested in (start + 2)..<end) {
                sb.append(s, i, nested); i = nested; continue
            }
            sb.append(s, i, start)
            val key = s.substring(start + 2, end)
            // With props {v=1}, "x-${v}-${w}" becomes "x-1-${w}".
            sb.append(props[key] ?: s.substring(start, end + 1)) // unknown → literal
            i = end + 1
        }
        return sb.toString()
    }

    /**
     * The version managed for coordinate "group:artifact" by [pom] or nearest ancestor managing it (import-scoped
     * managements excluded), or null.
     */
    fun findManagedVersion(pom: MavenPom, coord: String): String? {
        val resolvedCoord = interpolate(pom, coord) ?: coord
        for (p in getLineage(pom)) {
            val dep = p.managed.firstOrNull {
                // Entry names are interpolated against [pom]'s properties, not the declaring
                // ancestor's, so a child's property override changes which entry matches.
                it.scope != "import" && (it.name == resolvedCoord || interpolate(pom, it.name) == resolvedCoord)
            } ?: continue
            // Only the first matching entry per pom is considered; if it has no version, the
            // search continues to the next ancestor.
            return interpolate(pom, dep.version) ?: continue
        }
        return null
    }

    /** `group:artifact` coordinates of `<scope>import</scope>` BOM entries managed by [pom] or anywhere up its chain. */
    fun getImportedBoms(pom: MavenPom): List<String> =
        getLineage(pom).flatMap { p -> p.managed.filter { it.scope == "import" }.map { it.name } }

    /** The effective version of [dep] in [pom]'s scope, or null if undetermined. */
    fun resolveVersion(pom: MavenPom, dep: MavenDeclared): String? =
        interpolate(pom, dep.version) ?: findManagedVersion(pom, dep.name)

    /** Recursively collect a pom and its modules, keyed by path, to a bounded depth. */
    fun collectPoms(seedPom: MavenPom, maxDepth: Int = 8): List<MavenPom> {
        val out = LinkedHashMap<String, MavenPom>()
        fun add(pom: MavenPom, depth: Int) {
            // put returns the previous value for a known path, so a module reached twice, or
            // through a cycle, is not expanded again. Poms at maxDepth are kept but their modules
            // are not loaded.
            if (out.put(pom.path, pom) != null) return
            if (depth >= maxDepth) return
            loadModules(pom).forEach { add(it, depth + 1) }
        }
        add(seedPom, 0)
        return out.values.toList()
    }

    /** The nearest pom in [pom]'s lineage declaring property [name], paired with the property's interpolated value. */
    fun resolveProperty(pom: MavenPom, name: String): Pair<MavenPom, String>? {
        val owner = getLineage(pom).firstOrNull { it.properties.containsKey(name) } ?: return null
        // The value is interpolated in [pom]'s scope, so `${...}` references inside an ancestor's
        // property resolve to the child's overrides.
        val value = interpolate(pom, owner.properties.getValue(name)) ?: return null
        return owner to value
    }

    private fun parsePlugin(el: Element): MavenPlugin? {
        val artifactId = childTextByTag(el, "artifactId") ?: return null
        val groupId = childTextByTag(el, "groupId")
            ?: if (el.tagName == "plugin") "org.apache.maven.plugins" else return null
        return MavenPlugin(groupId, artifactId, childTextByTag(el, "version"), lineOf(el))
    }

    /** The `<properties>` child elements of a `<project>` (flattened across multiple `<properties>` blocks), document order. */
    private fun getPropertyElements(project: Element): List<Element> =
        childrenByTag(project, "properties").flatMap { p -> (0 until p.childNodes.length).map { p.childNodes.item(it) } }.filterIsInstance<Element>()

    private fun getModuleElements(project: Element): List<Element> =
        childrenByTag(project, "modules").flatMap { childrenByTag(it, "module") }

    /** Depth-first DESCENDANT elements of [root] (excluding root) in document order. */
    private fun getDescendants(root: Element): List<Element> {
        // getElementsByTagName("*") returns descendants only, in document order, so each item is
        // an Element.
        val all = root.getElementsByTagName("*")
        return (0 until all.length).map { all.item(it) as Element }
    }

    /**
     * Backslashes count as separators. "a/./b/../c" gives "a/c"; "../x" gives null because it
     * climbs above the root.
     */
    private fun normalizePath(path: String): String? {
        if (path.isEmpty()) return path
        val parts = ArrayDeque<String>()
        for (seg in path.replace('\\', '/').split('/')) {
            when (seg) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull() ?: return null // escaping the repo root
                else -> parts.addLast(seg)
            }
        }
        return parts.joinToString("/")
    }

    /** The `<dependency>` children of [parent] that name a groupId and an artifactId; scope defaults to `compile`. */
    private fun parseDependencies(parent: Element): List<MavenDeclared> =
        childrenByTag(parent, "dependency").mapNotNull { d ->
            val groupId = childTextByTag(d, "groupId") ?: return@mapNotNull null
            val artifactId = childTextByTag(d, "artifactId") ?: return@mapNotNull null
            MavenDeclared(
                groupId = groupId, artifactId = artifactId,
                version = childTextByTag(d, "version"),
                scope = childTextByTag(d, "scope") ?: "compile",
                optional = childTextByTag(d, "optional") == "true",
                line = lineOf(d),
            )
        }

    private fun parsePom(path: String, project: Element): MavenPom {
        val parentEl = childrenByTag(project, "parent").firstOrNull()
        // relativePath defaults to ../pom.xml; an empty relativePath means the parent is not looked up locally.
        val dir = path.substringBeforeLast('/', missingDelimiterValue = "")
        val parentPath = parentEl?.let { pe ->
            val relEl = childrenByTag(pe, "relativePath").firstOrNull()
            // A relativePath naming a directory gets "/pom.xml" appended; the ".xml" test here
            // ignores case.
            val rel = if (relEl != null) relEl.textContent.trim().ifEmpty { return@let null } else "../pom.xml"
            normalizePath(PathUtils.join(dir, if (rel.lowercase().endsWith(".xml")) rel else "$rel/pom.xml"))
        }
        // Null when the `<parent>` block has no artifactId; the groupId part may be empty.
        val parentCoord = parentEl?.let { pe ->
            childTextByTag(pe, "artifactId")?.let { art -> (childTextByTag(pe, "groupId") ?: "") + ":" + art }
        }

        // groupId and version fall back to the `<parent>` block's own text; artifactId is never
        // inherited. A repeated property tag keeps its last value.
        return MavenPom(
            path = path,
            groupId = childTextByTag(project, "groupId") ?: parentEl?.let { childTextByTag(it, "groupId") },
            artifactId = childTextByTag(project, "artifactId"),
            version = childTextByTag(project, "version") ?: parentEl?.let { childTextByTag(it, "version") },
            parent = parentCoord,
            parentPath = parentPath,
            properties = getPropertyElements(project).associate { it.tagName to it.textContent.trim() },
            managed = childrenByTag(project, "dependencyManagement").flatMap { childrenByTag(it, "dependencies") }
                .flatMap { parseDependencies(it) },
            dependencies = childrenByTag(project, "dependencies").flatMap { parseDependencies(it) },
            modules = getModuleElements(project).map { it.textContent.trim() }.filter { it.isNotEmpty() },
            packaging = childTextByTag(project, "packaging"),
            parentLine = parentEl?.let { lineOf(it) },
            moduleLines = getModuleElements(project).mapNotNull { m -> lineOf(m)?.let { ln -> m.textContent.trim() to ln } }.toMap(),
            propertyLines = getPropertyElements(project).mapNotNull { p -> lineOf(p)?.let { ln -> p.tagName to ln } }.toMap(),
            plugins = childrenByTag(project, "build").flatMap { childrenByTag(it, "plugins") }
                .flatMap { childrenByTag(it, "plugin") }.mapNotNull { parsePlugin(it) },
            mentioned = getDescendants(project).filter { it.tagName == "plugin" || it.tagName == "dependency" }
                .mapNotNull { parsePlugin(it) },
            sections = (0 until project.childNodes.length).map { project.childNodes.item(it) }
                .filterIsInstance<Element>().map { it.tagName }.toSet(),
            mainClassLine = getDescendants(project).firstOrNull { it.tagName == "mainClass" }?.let { lineOf(it) },
            parentVersion = parentEl?.let { childTextByTag(it, "version") }, // own text → no ${props} (parent not loaded yet)
        )
    }

    companion object
}
