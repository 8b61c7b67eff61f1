package com.altatix.projectmodel.gradle

/**
 * debugPackage is null only when applicationId and namespace are both null, e.g. "com.app" +
 * ".debug" gives "com.app.debug".
 */
data class GradleAndroid(
    val namespace: String? = null,
    val applicationId: String? = null,
    val debugSuffix: String? = null, // e.g. ".debug" / ".dev"
    val productFlavors: Int? = null,
    val flavors: List<String> = emptyList(),
) {
    // Application id (or namespace when absent) with the debug suffix appended.
    val debugPackage: String?
        get() = (applicationId ?: namespace)?.let { it + (debugSuffix ?: "") }
}
