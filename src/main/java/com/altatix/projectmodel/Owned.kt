/*
 * Pairs a string-to-string owners map with a list of conflicts recorded as Unowned values.
 */
package com.altatix.projectmodel

data class Owned(val owners: Map<String, String>, val conflicts: List<Unowned>)
