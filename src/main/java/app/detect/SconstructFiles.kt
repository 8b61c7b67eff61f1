/*
 * Lists the accepted spellings of an SCons build script's file name.
 */
package app.detect

object SconstructFiles {
    /**
     * A linked set keeps this order when iterated.
     */
    val sconstructNames = linkedSetOf("SConstruct", "Sconstruct", "sconstruct")
}
