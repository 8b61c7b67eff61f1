package app.detect

import java.nio.file.Path

/**
 * Where version managers keep their installs and caches: a non-blank env-var override, otherwise
 * the conventional directory under [home].
 */
class ToolDirs(
    private val home: Path,
    private val env: Map<String, String>,
) {
    /**
     * A missing key or a whitespace-only value counts as unset, so the caller's fallback applies.
     * For example, MISE_DATA_DIR=" " with XDG_DATA_HOME=/x gives /x/mise. The value is not
     * resolved against home, so a relative value stays relative. Every getter calls this on each
     * access, and nothing is cached.
     */
    private fun envPath(key: String): Path? = env[key]?.takeIf { it.isNotBlank() }?.let { Path.of(it) }

    /** SDKMAN root. */
    val sdkmanHome: Path get() = envPath("SDKMAN_DIR") ?: home.resolve(".sdkman")

    /** asdf data root (holds `installs/<tool>/`). */
    val asdfHome: Path get() = envPath("ASDF_DATA_DIR") ?: home.resolve(".asdf")

    /** mise data directory (holds `installs/<tool>/`). */
    val miseDataDir: Path
        get() = envPath("MISE_DATA_DIR")
            ?: envPath("XDG_DATA_HOME")?.resolve("mise")
            ?: home.resolve(".local/share/mise")

    /** mise config directory. */
    val miseConfigDir: Path
        get() = envPath("MISE_CONFIG_DIR")
            ?: envPath("XDG_CONFIG_HOME")?.resolve("mise")
            ?: home.resolve(".config/mise")

    /** nvm root (holds `versions/node/`). */
    val nvmDir: Path get() = envPath("NVM_DIR") ?: home.resolve(".nvm")

    /** Volta home (holds `tools/`). */
    val voltaHome: Path get() = envPath("VOLTA_HOME") ?: home.resolve(".volta")

    /** pyenv root. */
    val pyenvRoot: Path get() = envPath("PYENV_ROOT") ?: home.resolve(".pyenv")

    /** jenv root. */
    val jenvRoot: Path get() = envPath("JENV_ROOT") ?: home.resolve(".jenv")

    /** goenv root. */
    val goenvRoot: Path get() = envPath("GOENV_ROOT") ?: home.resolve(".goenv")

    /** Gradle user home. */
    val gradleHome: Path get() = envPath("GRADLE_USER_HOME") ?: home.resolve(".gradle")

    /** uv managed-Python install directory. */
    val uvPythonDir: Path
        get() = envPath("UV_PYTHON_INSTALL_DIR")
            ?: envPath("XDG_DATA_HOME")?.resolve("uv/python")
            ?: home.resolve(".local/share/uv/python")

    /** Go module-cache root: `GOMODCACHE`, `pkg/mod` under the first non-blank `GOPATH` entry, or the default. */
    val goModCache: Path
        get() = envPath("GOMODCACHE")
            ?: env["GOPATH"]?.split(':')?.firstOrNull { it.isNotBlank() }?.let { Path.of(it, "pkg/mod") }
            ?: home.resolve("go/pkg/mod")
}
