package com.altatix.projectmodel.python

import app.detect.CondaLocator
import app.detect.HatchManager
import app.detect.PathUtils
import app.detect.PdmManager
import app.detect.PipStrategy
import app.detect.PipToolsStrategy
import app.detect.PipenvManager
import app.detect.PixiManager
import app.detect.PoetryTool
import app.detect.PythonProject
import app.detect.PythonTool
import app.detect.UvTool
import com.altatix.projectmodel.Decided
import com.altatix.projectmodel.Evidence

/**
 * Picks the project's package manager, and notes the ones that conflict.
 *
 * Pip, last in the ordering, decides only when nothing else does.
 */
object PythonManagers {

    private val managers: List<PythonTool> = listOf(
        UvTool(),
        PoetryTool(),
        PdmManager(),
        PixiManager(),
        PipenvManager(),
        HatchManager(),
        CondaLocator(),
        PipToolsStrategy(),
        PipStrategy(),
    )

    /**
     * Relies on pip being last in the list; reordering it changes which tool is the fallback and
     * which is excluded from others.
     */
    private val fallbackManager: PythonTool = managers.last()

    /**
     * Lower sorts first: 0 for a dedicated tool's own file, 1 for pyproject.toml evidence, 2 for
     * pip.
     */
    private fun priorityOf(decided: Decided<String>): Int = when {
        decided.value == "pip" -> 2
        decided.evidence.file?.endsWith("pyproject.toml") == true -> 1
        else -> 0
    }

    /**
     * A directory of "a/b" gives 2; an empty directory or no file gives 0.
     */
    private fun depthOf(decided: Decided<String>): Int {
        val directory = decided.evidence.file?.let { PathUtils.parentDir(it) } ?: return 0
        return if (directory.isEmpty()) 0 else directory.count { it == '/' } + 1
    }

    /**
     * The chosen manager with the reasoning for it; [others] lists the other candidates
     * that conflict with it.
     */
    data class Choice(val manager: PythonTool, val decided: Decided<String>, val others: List<Decided<String>>)

    /**
     * Walks the managers and keeps every one that detected. Ordered by priority, then by
     * file depth (deeper files first), then by declaration order. The first one is chosen;
     * later candidates other than pip whose evidence is neither pip nor a pyproject.toml
     * are reported as others. Without any candidate, pip is chosen.
     */
    fun choose(project: PythonProject): Choice {
        val found = managers.mapNotNull { tool -> tool.detect(project)?.let { tool to it } }
        /**
         * Depth is negated so deeper files sort first; list index breaks remaining ties.
         */
        val ordered = found.sortedWith(
            compareBy<Pair<PythonTool, Decided<String>>>(
                { priorityOf(it.second) },
                { -depthOf(it.second) },
                { managers.indexOf(it.first) },
            ),
        )
        val first = ordered.firstOrNull() ?: (
            fallbackManager to Decided(
                fallbackManager.id,
                Evidence(null, null, "no tool's lockfile or configuration: pip"),
            )
            )
        /**
         * Candidates with pyproject.toml or pip evidence are not counted as conflicts.
         */
        val others = ordered.drop(1)
            .filter { it.first !== fallbackManager && priorityOf(it.second) == 0 }
            .map { it.second }
        return Choice(first.first, first.second, others)
    }
}
