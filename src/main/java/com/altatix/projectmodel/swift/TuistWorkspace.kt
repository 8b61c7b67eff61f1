package com.altatix.projectmodel.swift

import app.detect.SwiftPackageCall

/** The `name` argument of the first `Workspace(...)` call in a Tuist workspace source. */
data class TuistWorkspace(val name: String) {
    companion object {
        fun parse(source: String): TuistWorkspace? {
            // A parse failure, no matching `Workspace` call or no string `name` all yield null
            // instead of throwing.
            val parsed = runCatching { SwiftPackageCall.parseSource(source) }
            return parsed.getOrNull()
                ?.let { SwiftPackageCall.findCalls(it) }
                ?.firstOrNull { !it.isImplicitMember && it.callName == "Workspace" }
                ?.getStringArgument("name")
                ?.let(::TuistWorkspace)
        }
    }
}
