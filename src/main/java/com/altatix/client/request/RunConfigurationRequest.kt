package com.altatix.client.request

/** A run configuration titled by [key]: what it [launch]es and in which [workingDir]. */
data class RunConfigurationRequest(
    val key: String,
    val launch: RunLaunch,
    val workingDir: String,
)

/** A [command] with [args], or a [script] run by [shell] when [kind] is "shell". */
data class RunLaunch(
    val kind: String? = null,
    val command: String? = null,
    val args: List<String> = emptyList(),
    val shell: String? = null,
    val script: String? = null,
)
