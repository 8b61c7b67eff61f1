/*
 * Wraps a map of decided values behind a private constructor; equality, hashing and text all
 * delegate to that map, and empty() returns one shared empty instance.
 */
package app.detect

import com.altatix.projectmodel.Decided

/**
 * Immutable map from each [NameHolder] to its decided value.
 */
class DecisionMap private constructor(
    private val decisions: Map<NameHolder<*>, Decided<*>>,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DecisionMap) return false
        return decisions == other.decisions
    }

    override fun hashCode(): Int = decisions.hashCode()

    override fun toString(): String {
        // Prints each key with the inner value of its Decided, e.g. {k=v, k2=v2}.
        return decisions.entries.joinToString(", ", "{", "}") { (k, v) ->
            "$k=${v.value}"
        }
    }

    companion object {
        private val EMPTY = DecisionMap(emptyMap())
        fun empty(): DecisionMap = EMPTY
    }
}
