package com.altatix.projectmodel

/**
 * One shell token: its text, its literal value when one is known, and whether it
 * involves a substitution.
 */
public data class ShellWord(val text: String, val literal: String?, val substitutes: Boolean)
