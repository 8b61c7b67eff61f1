package app.detect

/**
 * Supplies the environment variables used during install detection.
 */
interface EnvSource {
    /** Fetch the environment map. */
    suspend fun loadEnv(): Map<String, String>

    /** Load the env; by default the same as [loadEnv]. */
    suspend fun loadEnvOrDefault(): Map<String, String> =
        loadEnv()

    /** Cleanup hook. */
    fun release()

    /**
     * Shared constants: a no-op source and two name sets. The sets are plain Set<String>, so
     * lookups are exact and case-sensitive.
     */
    companion object {
        /** Source that supplies an empty environment. */
        val emptyEnv: EnvSource = object : EnvSource {
            // loadEnvOrDefault is not overridden here, so it also returns this empty map through
            // loadEnv.
            override suspend fun loadEnv(): Map<String, String> = emptyMap()

            // This source holds nothing to free, so release does nothing and can be called any
            // number of times.
            override fun release() {}
        }

        /**
         * Env vars that hold terminal/shell session state, per-command scratch and window geometry.
         */
        val shellVars: Set<String> = setOf(
            "PWD", "OLDPWD", "SHLVL", "_", "TERM", "TERM_PROGRAM", "TERM_PROGRAM_VERSION",
            "TERM_SESSION_ID", "ITERM_SESSION_ID", "ITERM_PROFILE", "LC_TERMINAL",
            "LC_TERMINAL_VERSION", "COLORTERM", "TMUX", "TMUX_PANE", "STY", "WINDOWID",
            "COLUMNS", "LINES", "SSH_TTY", "PS1", "PS2", "PROMPT", "RPROMPT",
        )

        /**
         * Tool home/cache env vars, including `PATH`.
         */
        val toolHomeVars: Set<String> = setOf(
            "PATH", "JAVA_HOME", "GOROOT", "GOPATH", "GOTOOLCHAIN", "GOMODCACHE",
            "NVM_DIR", "FNM_DIR", "VOLTA_HOME", "N_PREFIX",
            "PYENV_ROOT", "SDKMAN_DIR", "ASDF_DATA_DIR", "MISE_DATA_DIR", "MISE_CONFIG_DIR",
            "XDG_DATA_HOME", "XDG_CONFIG_HOME", "JENV_ROOT", "GOENV_ROOT",
            "RUSTUP_HOME", "CARGO_HOME", "RUSTUP_TOOLCHAIN", "GRADLE_USER_HOME",
            "UV_PYTHON_INSTALL_DIR", "WORKON_HOME", "POETRY_VIRTUALENVS_PATH",
            // Active Python environments.
            "VIRTUAL_ENV", "CONDA_PREFIX", "CONDA_EXE", "CONDA_ENVS_PATH", "MAMBA_ROOT_PREFIX",
            // Cache dirs and in-project settings.
            "POETRY_CACHE_DIR", "POETRY_VIRTUALENVS_IN_PROJECT",
            "PIPENV_VENV_IN_PROJECT", "PIPENV_CUSTOM_VENV_NAME", "HATCH_DATA_DIR", "UV_PROJECT_ENVIRONMENT",
        )
    }
}
