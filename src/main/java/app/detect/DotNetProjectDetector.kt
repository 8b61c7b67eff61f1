/*
 * Describes the .NET ecosystem: any C#, F# or VB project file marks a project, and the tracked set
 * adds global.json and the shared Directory props files.
 */
package app.detect

/** .NET project detector. Recognises .csproj, .fsproj and .vbproj project files. */
class DotNetProjectDetector : Ecosystem {
    override val id = "dotnet"
    private val displayName = ".NET"
    override val rank = 65

    override val markerFiles: Set<String> = projectGlobs

    private val trackedFiles: Set<String> = projectGlobs + setOf(
        "global.json",
        "Directory.Build.props",
        "Directory.Packages.props",
    )

    internal companion object {
        // These are wildcard patterns rather than exact names, and both markerFiles and
        // trackedFiles use them.
        val projectGlobs = setOf("*.csproj", "*.fsproj", "*.vbproj")
    }
}
