package app.detect

import com.altatix.client.response.FixResponse
import com.altatix.projectmodel.python.ResolvedPython
import java.nio.file.Files

/**
 * Turns an import name reported in a traceback into a one-click fix.
 *
 * An import can fail because the package is missing, or because the package is declared and the
 * environment was never installed. The two need different fixes: add a dependency versus sync the
 * environment. Which one applies is decided by the requirements [RequirementsCollector] reads.
 */
object ImportFixer {

    // Import roots whose name does not match their PyPI distribution, so pip cannot be handed the
    // import name unchanged.
    private val importToPackage: Map<String, String> =
        mapOf(
            "attr" to "attrs",
            "bs4" to "beautifulsoup4",
            "cv2" to "opencv-python",
            "dateutil" to "python-dateutil",
            "docx" to "python-docx",
            "dotenv" to "python-dotenv",
            "fitz" to "PyMuPDF",
            "gi" to "PyGObject",
            "google.protobuf" to "protobuf",
            "jose" to "python-jose",
            "jwt" to "PyJWT",
            "magic" to "python-magic",
            "MySQLdb" to "mysqlclient",
            "OpenSSL" to "pyOpenSSL",
            "PIL" to "Pillow",
            "pptx" to "python-pptx",
            "psycopg2" to "psycopg2-binary",
            "serial" to "pyserial",
            "sklearn" to "scikit-learn",
            "skimage" to "scikit-image",
            "slugify" to "python-slugify",
            "telegram" to "python-telegram-bot",
            "usb" to "pyusb",
            "win32api" to "pywin32",
            "yaml" to "PyYAML",
            "zmq" to "pyzmq",
        )

    /** pip distribution name for an import: the curated root map, else the root itself. */
    fun pipPackageName(importName: String): String {
        val trimmed = importName.trim()
        // First match wins, and a root matches only whole dotted segments: "yaml.loader" maps to
        // PyYAML, "yamlx" does not, "google.protobuf.message" gives protobuf.
        val entry = importToPackage.entries.firstOrNull { (root, _) ->
            trimmed == root || trimmed.startsWith("$root.")
        }
        // Unmapped names fall back to their top-level segment, e.g. "requests.adapters" becomes
        // "requests".
        return entry?.value ?: trimmed.substringBefore('.')
    }

    /**
     * The fix for an unresolvable import - missing-package add or environment sync - or null when
     * the import belongs to the project itself or no fix is available.
     */
    fun resolveFix(
        project: PythonProject,
        paths: List<String>,
        resolved: ResolvedPython,
        importName: String,
    ): FixResponse? {
        // A blank or leading-dot import leaves an empty root, which cannot name a package.
        val root = importName.trim().substringBefore('.')
        if (root.isEmpty()) return null

        // A file or directory named after the root, at the project top or under src/, marks the
        // import as the project's own, e.g. "utils" against src/utils.py.
        val isInternal =
            listOf("", "src/").any { dir ->
                Files.exists(project.projectDir.resolve("$dir$root")) ||
                    Files.exists(project.projectDir.resolve("$dir$root.py"))
            }
        if (isInternal) return null

        val package_ = pipPackageName(importName)
        val manager = resolved.manager
        if (RequirementsCollector.containsPackage(RequirementsCollector.collect(project, paths), package_)) {
            // A declared package without a sync command yields null rather than falling back to
            // adding it again.
            val sync = resolved.sync ?: return null
            val label = "Install the environment (${sync.text}): $package_ is declared"
            val script = sync.script
            // A sync script runs through the shell; otherwise the words are passed as separate
            // arguments.
            return if (script != null) {
                ShellFix.fixForShell(label, project.subdir, script)
            } else {
                ShellFix.fixForCommand(label, project.subdir, *sync.words.toTypedArray())
            }
        }
        // Managers with no add command give no fix.
        val cmd = manager.getAddCommand(project, package_) ?: return null
        val label = "Add $package_ with ${manager.label}"
        return ShellFix.fixForCommand(label, project.subdir, *cmd.toTypedArray())
    }
}
