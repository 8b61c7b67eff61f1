package com.altatix.projectmodel.dart

/** A value read from a pubspec, carrying the line it was declared on (null when unknown). */
data class PubspecValue(val value: String, val line: Int?)
