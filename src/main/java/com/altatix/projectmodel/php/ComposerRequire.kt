package com.altatix.projectmodel.php

/**
 * One `composer.json` dependency — an entry of `require` (`table == "require"`) or `require-dev`
 * (`table == "require-dev"`).
 *
 * @property table `require` or `require-dev` — the literal Composer JSON table.
 * @property name the package, vendor-prefixed (`vendor/package`) or a platform package
 *   (`php` / `ext-*` / `lib-*`).
 * @property constraint the version constraint as written (not resolved).
 * @property line the `composer.json` line of the `"name":` key, or null when undeterminable.
 */
data class ComposerRequire(
    val table: String,
    val name: String,
    val constraint: String,
    val line: Int?,
)
