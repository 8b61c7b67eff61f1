package app.detect

/**
 * Orders [Checker]s so that each one comes after the checkers whose keys are in its
 * [Checker.dependsOn]. Among checkers that are ready, the given order is kept; a cycle
 * throws.
 */
object RequirementSorter {

    fun sortByDependency(checkers: List<Checker>): List<Checker> {
        val keys = checkers.mapTo(mutableSetOf()) { it.key }
        // requirements on keys that no checker has are ignored
        val pending = checkers.associateTo(linkedMapOf()) { checker ->
            checker.key to checker.dependsOn.filterTo(mutableSetOf()) { it in keys }
        }
        val remaining = checkers.toMutableList()
        val sorted = ArrayList<Checker>(checkers.size)
        while (remaining.isNotEmpty()) {
            // Taking the first ready checker keeps the input order among independent ones.
            val ready = remaining.firstOrNull { pending.getValue(it.key).isEmpty() }
                ?: error("Requirements wait on each other: ${remaining.map { it.key }}")
            remaining.remove(ready)
            sorted.add(ready)
            // Finishing a checker clears it from every pending set.
            pending.values.forEach { it.remove(ready.key) }
        }
        return sorted
    }
}
