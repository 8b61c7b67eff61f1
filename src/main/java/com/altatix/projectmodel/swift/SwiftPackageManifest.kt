/*
 * Turns Swift package manifest source into a SwiftPackageManifest by walking the call tree that
 * SwiftPackageCall builds. parse builds the tree once, then reads the package name, the named
 * product and target entries, and the package dependencies from it. The private predicates decide
 * which calls go into which list.
 */
package com.altatix.projectmodel.swift

import app.detect.SwiftPackageCall

/** A parsed `Package.swift`: package name plus its declared products, targets and dependencies. */
data class SwiftPackageManifest(
    val name: String?,
    val products: List<SwiftPackageProduct>,
    val targets: List<SwiftPackageTarget>,
    val dependencies: List<SwiftPackageDependency>
) {
    companion object {
        fun parse(content: String): SwiftPackageManifest {
            // If parsing throws or returns null, the result is a manifest with a null name and
            // empty lists, so callers never see the exception.
            val tree = runCatching { SwiftPackageCall.parseSource(content) }.getOrNull()
                ?: return SwiftPackageManifest(name = null, products = emptyList(), targets = emptyList(), dependencies = emptyList())

            // Only a non-implicit `Package(...)` call supplies the name; if there are several, the
            // first one found wins.
            val name = SwiftPackageCall.findCalls(tree)
                .firstOrNull { call -> !call.isImplicitMember && call.callName == "Package" }
                ?.getStringArgument("name")

            // Entries without a string name are dropped here, which is what keeps the later `!!`
            // on getStringArgument("name") from failing.
            val namedEntries = SwiftPackageCall.findCallsWhere(tree) { isProductOrTargetEntry(it) }
                .filter { call -> call.getStringArgument("name") != null }

            val products = namedEntries
                .filter { isProductEntry(it) }
                .map { call ->
                    SwiftPackageProduct(kind = call.callName!!, name = call.getStringArgument("name")!!, targets = call.getStringListArgument("targets"), line = getNameLine(call))
                }

            // Every named entry that is not a product lands here, so a `.plugin` without `targets`
            // becomes a target.
            val targets = namedEntries
                .filter { !isProductEntry(it) }
                .map { call ->
                    SwiftPackageTarget(kind = call.callName!!, name = call.getStringArgument("name")!!, line = getNameLine(call), dependencies = call.getTargetDependencies())
                }

            val dependencies = SwiftPackageCall.findCalls(tree)
                .filter { isPackageEntry(it) }
                .mapNotNull { toDependency(it) }
                .toList()

            return SwiftPackageManifest(name, products, targets, dependencies)
        }

        /**
         * Uses the line of the name argument, falling back to the call's own line when that
         * argument or its line is missing.
         */
        private fun getNameLine(e: SwiftPackageCall): Int =
            e.findArgument("name")?.lineNumber() ?: e.lineNumber

        /**
         * "plugin" is in both sets; isProductEntry decides which list it joins.
         */
        val PRODUCT_KINDS = setOf("executable", "library", "plugin")
        val TARGET_KINDS = setOf("target", "executableTarget", "testTarget", "macro", "plugin", "systemLibrary", "binaryTarget")

        // A `.plugin` entry counts as a product only when it lists `targets`.
        private fun isProductEntry(e: SwiftPackageCall): Boolean =
            e.callName == "executable" || e.callName == "library" || (e.callName == "plugin" && e.hasArgument("targets"))

        private fun isProductOrTargetEntry(e: SwiftPackageCall): Boolean =
            e.isImplicitMember && (e.callName in PRODUCT_KINDS || e.callName in TARGET_KINDS)

        private fun isPackageEntry(e: SwiftPackageCall): Boolean =
            e.isImplicitMember && e.callName == "package"

        private fun toDependency(e: SwiftPackageCall): SwiftPackageDependency? {
            // A `.package` call without a string url is skipped, not reported.
            val url = e.getStringArgument("url") ?: return null
            // Takes the first of from, exact and branch that is present; for example,
            // `.package(url: u, exact: "1.2.0")` gives "1.2.0", and with none of the three the
            // version stays null.
            val version = e.getStringArgument("from") ?: e.getStringArgument("exact") ?: e.getStringArgument("branch")
            return SwiftPackageDependency(url, version, e.lineNumber)
        }
    }
}
