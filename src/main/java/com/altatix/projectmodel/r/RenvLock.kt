package com.altatix.projectmodel.r

import com.altatix.client.Json

/** renv-managed `renv.lock` packages: the pinned R version and the resolved package list. */
data class RenvLock(val r: String?, val packages: List<RenvPackage>) {
    companion object {
        /** Parses [text] (renv.lock JSON). Returns null on malformed JSON or a non-object root. */
        fun parseLock(text: String): RenvLock? {
            // Malformed JSON throws inside readTree, and that is turned into null.
            val root = runCatching { Json.mapper.readTree(text) }.getOrNull() ?: return null
            if (!root.isObject) return null
            val packages = root.path("Packages").properties().map { (key, node) ->
                RenvPackage(
                    name = node.path("Package").takeIf { it.isString }?.asString() ?: key,
                    version = node.path("Version").takeIf { it.isString }?.asString(),
                    source = node.path("Source").takeIf { it.isString }?.asString(),
                    requirements = node.path("Requirements")
                        .takeIf { it.isArray }?.mapNotNull { p -> p.takeIf { it.isString }?.asString() }
                        ?: emptyList(),
                )
            }
            // path never returns null, so a missing R section just leaves r null.
            val r = root.path("R").path("Version").takeIf { it.isString }?.asString()
            return RenvLock(r, packages)
        }
    }
}
