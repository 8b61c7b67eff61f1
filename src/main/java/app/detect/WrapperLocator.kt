package app.detect

import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/**
 * The path that invokes this build's Maven wrapper (`mvnw`), whichever ancestor of the pom
 * it lives in — `../mvnw` when it is one directory up. The [Evidence] is the `mvnw` the
 * path points at.
 */
class WrapperLocator : ProjectDetector<String> {
    override fun detect(start: String, reader: FileView): List<Decided<String>> {
        val ancestors = reader.ancestors(start)
        // The nearest directory holding mvnw wins, and its index is how many levels up it is.
        val depth = ancestors.indexOfFirst { reader.exists(PathUtils.join(it, "mvnw")) }
        if (depth < 0) return emptyList()

        // For example, a depth of 2 gives "../../mvnw".
        val path = if (depth == 0) "./mvnw" else "../".repeat(depth) + "mvnw"
        return listOf(Decided(path, Evidence(PathUtils.join(ancestors[depth], "mvnw"), null,
            "the build's own Maven wrapper")))
    }
}
