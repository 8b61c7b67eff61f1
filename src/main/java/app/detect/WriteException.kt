package app.detect

/** Thrown when a level cannot be written. */
class WriteException(message: String) : RuntimeException(message)
