package com.altatix.projectmodel.php

/**
 * One `composer.json` `scripts` entry, as declared (`name` unprefixed; [line] is where the `"name":`
 * key sits in the `scripts` object).
 *
 * @property name the script name as declared in `scripts`.
 * @property commands every body line, in array order — `scripts: {name: string | string[]}`.
 * @property description the matching `scripts-descriptions` entry (null when no description is
 *   declared).
 * @property line the `composer.json` line of the script's `"name":` key, or null when undeterminable.
 */
data class ComposerScript(
    val name: String,
    val commands: List<String>,
    val description: String?,
    val line: Int?,
)
