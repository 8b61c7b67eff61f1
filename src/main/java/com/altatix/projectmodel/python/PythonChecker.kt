package com.altatix.projectmodel.python

import app.detect.IniFile
import tools.jackson.databind.JsonNode

/**
 * Python type checkers, each recognised by its config files and its
 * `[tool.*]` tables in pyproject.toml; mypy also by a `[mypy]` section in
 * setup.cfg.
 */
enum class PythonChecker(val files: List<String>, val tables: List<String>) {
    MYPY(listOf("mypy.ini", ".mypy.ini"), listOf("mypy")),
    PYRIGHT(listOf("pyrightconfig.json"), listOf("pyright", "basedpyright")),
    TY(listOf("ty.toml"), listOf("ty")),
    PYREFLY(listOf("pyrefly.toml"), listOf("pyrefly")),
    ;

    /**
     * Whether this checker is configured. [setupCfg] is the raw text of
     * setup.cfg; [has] tells whether a file is present.
     */
    fun asked(
        pyproject: JsonNode?,
        setupCfg: String?,
        has: (String) -> Boolean,
    ): Boolean {
        if (files.any(has)) return true

        val tool = pyproject?.path("tool")
        // Only an object counts, so an empty table still enables the checker but a scalar under
        // the key does not.
        if (tool != null && tables.any { tool.path(it).isObject }) return true

        if (this == MYPY && setupCfg != null) {
            // An unparseable setup.cfg means not asked; the files and tables were already checked
            // above.
            val cfg = IniFile.parse(setupCfg) ?: return false
            // Only a section named exactly mypy counts; per-module sections alone do not.
            if (cfg.sections.containsKey("mypy") == true) return true
        }

        return false
    }

    /**
     * isMypyOnly is false when no checker is asked for.
     */
    companion object {
        /**
         * Every checker that is asked for, in declaration order.
         */
        fun findAskedCheckers(
            pyproject: JsonNode?,
            setupCfg: String?,
            has: (String) -> Boolean,
        ): Set<PythonChecker> = entries.filterTo(LinkedHashSet()) { it.asked(pyproject, setupCfg, has) }

        /**
         * Whether mypy is the only checker asked for.
         */
        fun isMypyOnly(
            pyproject: JsonNode?,
            setupCfg: String?,
            has: (String) -> Boolean,
        ): Boolean = findAskedCheckers(pyproject, setupCfg, has) == setOf(MYPY)
    }
}
