package com.altatix.projectmodel

/** A manifest and the reason it is unowned. */
data class Unowned(val manifest: String, val why: String)
