package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence
import com.altatix.projectmodel.TomlTree
import tools.jackson.databind.JsonNode

/**
 * Works out a project's build backend from `[build-system] build-backend` in pyproject.toml,
 * falling back to setuptools for a `setup.py` or a `[build-system]` table naming no backend.
 */
object BackendDetector {
    /**
     * The backend and where it was read from; the backend is `null` when the declared one
     * is not known, and the result is `null` when nothing declares a build.
     */
    fun detect(project: PythonProject): Decided<BuildBackend?>? {
      val file = PathUtils.join(project.subdir, "pyproject.toml")
      // A build-backend that is not a string counts as absent, so detection moves on to setup.py.
      val declared = project.pyproject
        ?.path("build-system")?.path("build-backend")
        ?.takeIf(JsonNode::isString)?.asString()

      if (declared != null) {
        // The line only annotates the evidence; an unreadable or unparsable file leaves it null
        // without changing the result.
        val line = project.settings.read(file)
            ?.let(TomlTree.PARSER::parse)?.lineOf(listOf("build-system"), "build-backend")
        // Text after ':' names an object inside the module, so `pkg.api:backend` matches on
        // `pkg.api`.
        val module = declared.substringBefore(':')
        // A backend matches its own module or any submodule of it.
        val backend = BACKENDS.firstOrNull { backend ->
            backend.modules.any { module == it || module.startsWith("$it.") }
        }
        // An unknown module still returns a result with a null backend, keeping that case apart
        // from nothing declared.
        return Decided(backend, Evidence(file, line, """build-backend = "$declared""""))
      }

      // setup.py is checked before a bare [build-system] table, so its evidence wins when both
      // exist.
      val setupPy = project.findFile("setup.py")
      if (setupPy != null) {
        return Decided(BACKENDS.first(), Evidence(setupPy, null, "setup.py: setuptools' legacy build"))
      }

      // A [build-system] table without build-backend means setuptools.
      return if (project.pyproject?.path("build-system")?.isObject == true) {
        Decided(BACKENDS.first(), Evidence(file, null, "[build-system] names no backend: setuptools"))
      } else {
        null
      }
    }

    /**
     * Checked in order; the first is setuptools, the default.
     */
    private val BACKENDS = listOf(
      SetuptoolsBackend(), HatchlingBackend(), PoetryCoreBackend(),
      FlitBackend(), PdmBackend(), UvBuildBackend(),
      MaturinBackend(), ScikitBuildBackend(), MesonPythonBackend(),
    )
  }
