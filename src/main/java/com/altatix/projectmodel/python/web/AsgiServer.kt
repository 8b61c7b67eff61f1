package com.altatix.projectmodel.python.web

import app.detect.AppSearchScope

/**
 * An ASGI server an app can be launched with, checked in declaration order. `{target}` is the module (or factory) to serve.
 */
internal enum class AsgiServer(
    val distribution: String,
    private val words: List<String>,
    /** flag when the target is a `module:app` factory ("--factory" style); null if it has no such flag */
    private val factoryFlag: String?,
    /** whether this server can serve via an app factory at all (e.g. Daphne cannot) */
    val factories: Boolean,
    /** flag enabling a reload-on-save mode */
    private val reloadFlag: String?,
    /** package that must be installed for reload to be used (e.g. Granian needs watchfiles); else the reload flag is omitted */
    private val reloadNeeds: String?,
    val url: String,
) {
    /**
     * First entry, so detect prefers it when installed and falls back to it when nothing matches.
     */
    UVICORN(
        "uvicorn",
        listOf("-m", "uvicorn", "{target}"),
        factoryFlag = "--factory",
        factories = true,
        reloadFlag = "--reload",
        reloadNeeds = null,
        "http://127.0.0.1:8000"
    ),
    HYPERCORN("hypercorn", listOf("-m", "hypercorn", "{target}"), factoryFlag = null, factories = true, reloadFlag = "--reload", reloadNeeds = null, "http://127.0.0.1:8000"),
    GRANIAN(
        "granian",
        listOf("-m", "granian", "--interface", "asgi", "{target}"),
        factoryFlag = "--factory",
        factories = true,
        reloadFlag = "--reload",
        reloadNeeds = "watchfiles",
        "http://127.0.0.1:8000"
    ),
    /**
     * factories is false, so detect skips this entry whenever a factory target is requested.
     */
    DAPHNE("daphne", listOf("-m", "daphne", "{target}"), factoryFlag = null, factories = false, reloadFlag = null, reloadNeeds = null, "http://127.0.0.1:8000");

    fun args(target: String, factory: Boolean, packages: AppSearchScope = AppSearchScope.EMPTY): List<String> {
        // A server without a factory flag gets the factory written as a call instead, e.g.
        // "app:create" becomes "app:create()".
        val t = if (factory && factoryFlag == null) "$target()" else target
        // A null reloadFlag stays null, and the flag is also dropped when the package it needs
        // isn't installed.
        val reload = reloadFlag.takeIf { reloadNeeds == null || packages.hasModule(reloadNeeds) }
        // Order is words, then reload, then factory flag, e.g. GRANIAN.args("app:create", true)
        // with watchfiles installed gives -m granian --interface asgi app:create --reload
        // --factory.
        return words.map { if (it == "{target}") t else it } + listOfNotNull(reload) + if (factory && factoryFlag != null) listOf(factoryFlag) else emptyList()
    }

    /**
     * Entry order is the priority, and UVICORN is returned even if it isn't installed.
     */
    companion object {
        /** best server installed for the app; a factory needs one that can serve via a factory, else uvicorn. */
        fun detect(packages: AppSearchScope, factory: Boolean = false): AsgiServer =
            entries.firstOrNull { packages.hasModule(it.distribution) && (!factory || it.factories) } ?: UVICORN

        /** first installed known server regardless of factory support (null if none). */
        fun findFirst(packages: AppSearchScope): AsgiServer? =
            entries.firstOrNull { packages.hasModule(it.distribution) }
    }
}
