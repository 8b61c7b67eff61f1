package app.detect

import com.altatix.projectmodel.python.web.PythonWebApp

/** Detects a framework by its import and a call to one of its entry functions. */
class PackageAppSpec(
    private val name: String,
    override val packages: Set<String>,
    private val entryCalls: Set<String>,
    private val url: String? = null,
) : WebAppFactory {
    override fun createApp(
        file: String,
        summary: PythonModuleSummary,
        scope: AppSearchScope,
    ): PythonWebApp? {
        if (packages.none { it in summary.importNames }) return null
        if (entryCalls.none { it in summary.calledNames }) return null
        // The display name joins the first package with the file's base name, so Dash in
        // src/app.py is named "dash app".
        val display = file.substringAfterLast('/').removeSuffix(".py")
        return PythonWebApp(
            framework = name,
            file = file,
            line = 1,
            name = "${packages.first()} $display",
            args = listOf(file),
            url = url,
        )
    }
}
