package com.altatix.projectmodel.python.manager

/**
 * Group that a Python dependency belongs to.
 */
sealed interface PythonDependencyGroup {
    /** A plainly named dependency group. */
    data class Named(val name: String) : PythonDependencyGroup

    /** An optional dependency extra, written as `extra <name>`. */
    data class Extra(val name: String) : PythonDependencyGroup

    /** Converts dependency group ids into groups; blank ids and `dependencies` give null. */
    companion object Parser {
        fun parse(raw: String?): PythonDependencyGroup? {
            val name = raw
                ?.trim()
                ?.takeIf { it.isNotEmpty() && it != "dependencies" }
                ?: return null

            // The prefix test runs on the trimmed id, so "extra  dev" gives Extra("dev"), while a
            // lone "extra" stays Named.
            return if (name.startsWith("extra ")) {
                Extra(name.removePrefix("extra ").trim())
            } else {
                Named(name)
            }
        }
    }
}
