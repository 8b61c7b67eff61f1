package app.detect

import com.altatix.projectmodel.Decided

/**
 * Finds projects of one kind in a repository.
 * Generic in `T`, the project kind detected.
 */
interface ProjectDetector<T> {

    /** Detect every project of the kind under the given `repoRoot`, reading through reader. */
    fun detect(repoRoot: String, reader: FileView): List<Decided<T>>
}
