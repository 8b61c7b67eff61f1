package com.altatix.projectmodel.environment

import com.altatix.projectmodel.machine.Install
import com.altatix.projectmodel.usage.Usage

/**
 * One candidate install after weighing: whether it fits, and the usage facts that decide its
 * position.
 */
public data class Ranked(
    val install: Install,
    val fits: Boolean,
    val usages: List<Usage>,
) {
    /** The first usage. Null when there are none. */
    public val reason: Usage?
        get() = usages.firstOrNull()

    /** The weight of [reason], or 0 when there are no usages. */
    public val weight: Int
        get() = reason?.weight ?: 0
}
