package app.detect

import com.altatix.projectmodel.go.GoBuildOptions

/** Turns [GoBuildOptions] into the `go` command's arguments and environment. */
object GoBuildOptionsResolver {
    /** `-tags a,b` for the options' tags, or nothing when there are none. */
    fun tagsArguments(options: GoBuildOptions): List<String> =
        if (options.tags.isEmpty()) emptyList() else listOf("-tags", options.tags.joinToString(","))

    /** GOOS, GOARCH and CGO_ENABLED for the options that are set. */
    fun toEnvironment(options: GoBuildOptions): Map<String, String> = buildMap {
        options.goos?.let { put("GOOS", it) }
        options.goarch?.let { put("GOARCH", it) }
        options.cgoEnabled?.let { put("CGO_ENABLED", if (it) "1" else "0") }
    }
}
