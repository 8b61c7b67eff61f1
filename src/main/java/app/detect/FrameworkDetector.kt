package app.detect

/**
 * Names a Python project's web framework: Django by `manage.py`, Reflex by `rxconfig.py`, else the first
 * package of [AppDetector.apps] the project depends on, with [deferredPackages] tried last.
 */
object FrameworkDetector {
  /** Packages tried only after all other app packages. */
  private val deferredPackages = setOf("celery")

  /**
   * The order is Django, Reflex, other app packages, then deferred ones. `distinct` keeps the
   * first occurrence, so a package shared by several apps keeps its earliest place.
   */
  private val frameworkOrder = run {
    val appPackages = AppDetector.apps.flatMap { it.packages }
    (listOf("django", "reflex") + (appPackages - deferredPackages) + (appPackages intersect deferredPackages)).distinct()
  }

  /**
   * Marker files win over requirements, but only if the file imports the framework.
   */
  fun detectFramework(project: PythonProject, requirements: List<String>): String? = when {
    hasDependency(project, "manage.py", "django") -> "django"
    hasDependency(project, "rxconfig.py", "reflex") -> "reflex"
    else -> {
      val packages = RequirementsCollector.collect(project, requirements)
      frameworkOrder.firstOrNull { RequirementsCollector.containsPackage(packages, it) }
    }
  }

  private fun hasDependency(project: PythonProject, fileName: String, dependency: String): Boolean {
    // A missing or unreadable file counts as no match.
    val path = project.findFile(fileName) ?: return false
    val content = project.settings.read(path) ?: return false
    return dependency in PythonModuleSummary.Parser.parse(content).importNames
  }
}
