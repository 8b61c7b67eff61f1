/*
 * Describes a detected Python web app: source location, launch arguments, environment and an
 * optional WSGI target.
 */
package com.altatix.projectmodel.python.web

data class PythonWebApp(
    val framework: String,
    val file: String,
    val line: Int,
    val name: String,
    val args: List<String>,
    val env: Map<String, String> = emptyMap(),
    val program: String? = null,
    val kind: String = "app",
    val url: String? = null,
    val wsgi: WsgiTarget? = null,
) {
    val reason: String get() = "$framework $kind in $file"
}
