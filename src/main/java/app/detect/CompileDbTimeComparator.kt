/*
 * Sorts path and timestamp pairs newest first by comparing the second timestamp against the first.
 */
package app.detect

import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.comparisons.compareValues

class CompileDbTimeComparator<T> : Comparator<Pair<Path, FileTime>> {
    override fun compare(a: Pair<Path, FileTime>, b: Pair<Path, FileTime>): Int = compareValues(b.second, a.second)
}
