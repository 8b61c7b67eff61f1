package com.altatix.projectmodel

public data class Resolution<T>(val chosen: Decided<T>, val passedOver: List<Decided<T>>) {
    public val value: T get() = chosen.value
    // Passed-over candidates that settled on a *different* value than the chosen one.
    public val disagreeing: List<Decided<T>> get() = passedOver.filter { it.value != chosen.value }
    /**
     * True only when a passed-over candidate differs; equal values never count as conflict.
     */
    public val conflicted: Boolean get() = disagreeing.isNotEmpty()
}
