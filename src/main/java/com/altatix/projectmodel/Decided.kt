package com.altatix.projectmodel

/** A value together with the evidence for it. */
data class Decided<T>(val value: T, val evidence: Evidence)
