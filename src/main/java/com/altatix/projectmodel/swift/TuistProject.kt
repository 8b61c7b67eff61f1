/*
 * Reads a Tuist `Project.swift` manifest into a TuistProject. parse builds a syntax tree and
 * collects its calls once. It takes the name from the first explicit `Project(...)` call, then
 * filters the same calls into targets and debug configuration names, with helpers reading each
 * target's dependencies and iOS deployment version. Entries missing a required argument are
 * skipped; a parse exception, no `Project(...)` call or no name yields null.
 */
package com.altatix.projectmodel.swift

import app.detect.SwiftPackageCall

/** A Tuist `Project.swift` helper manifest. */
public data class TuistProject(
  val name: String,
  val targets: List<TuistTarget>,
  val debugConfigurations: List<String>,
) {
  public companion object {
    /** Parse Tuist helper source. Returns null if it can't be parsed or has no named `Project(...)` call. */
    public fun parse(source: String): TuistProject? {
      // runCatching turns a parser exception into a null result instead of letting it propagate.
      val tree = runCatching { SwiftPackageCall.parseSource(source) }.getOrNull() ?: return null
      // Collected into a list because it is scanned three times below.
      val calls = SwiftPackageCall.findCalls(tree).toList()

      // Only the first explicit `Project(...)` call counts; an implicit-member call with that name
      // is ignored.
      val project = calls.firstOrNull { !it.isImplicitMember && it.callName == "Project" } ?: return null
      val name = project.getStringArgument("name") ?: return null

      // Targets: `.target(...)`, qualified `X.target(...)`, or `Target(...)`.
      val targets =
        calls.filter { it.isTuistTarget }
          .mapNotNull { c ->
            val targetName = c.getStringArgument("name") ?: return@mapNotNull null
            // A call without an identifier `product`, such as a `.target(name:)` dependency entry,
            // is dropped here.
            val product = c.getIdentifierArgument("product") ?: return@mapNotNull null
            // Values under both labels are merged into one set, so either spelling works.
            val destinations = c.getStringSetArgument("destinations") + c.getStringSetArgument("platform")
            TuistTarget(
              name = targetName,
              product = product,
              destinations = destinations,
              minimumIos = c.tuistDeploymentTarget(),
              line = c.lineNumber,
              dependencies = c.tuistDependencies(),
            )
          }

      // Debug configurations: `.debug(name: ...)`, named by a string or a `.configuration(...)` call.
      val debugConfigurations =
        calls
          .filter { it.isImplicitMember && it.callName == "debug" }
          .mapNotNull { c ->
            c.getStringArgument("name") ?: c.getCallArgument("name")?.takeIf { it.callName == "configuration" }?.getUnlabeledArgument()
          }

      // Targets and configurations keep the order of the collected calls.
      return TuistProject(name, targets, debugConfigurations)
    }

    /**
     * A qualified `X.target(...)` is recognised by its first child node being a
     * `navigation_expression`; an unqualified plain `target(...)` does not count.
     */
    private val SwiftPackageCall.isTuistTarget: Boolean
      get() =
        when (callName) {
          "target" -> isImplicitMember || node.children().firstOrNull()?.type() == "navigation_expression"
          "Target" -> !isImplicitMember
          else -> false
        }

    private fun SwiftPackageCall.tuistDependencies(): List<TuistDependency> =
      getCallListArgument("dependencies").mapNotNull { dependency ->
        if (!dependency.isImplicitMember) return@mapNotNull null
        val line = dependency.lineNumber
        // Each kind reads its name from its own label: `product` for packages, `target` for
        // projects and `name` for the rest. A missing label or an unknown kind drops the entry.
        when (dependency.callName) {
          "target" ->
            dependency.getStringArgument("name")?.let {
              TuistDependency("target", it, null, line)
            }
          "package" ->
            dependency.getStringArgument("product")?.let {
              TuistDependency("package", it, null, line)
            }
          "external" ->
            dependency.getStringArgument("name")?.let {
              TuistDependency("external", it, null, line)
            }
          "project" ->
            dependency.getStringArgument("target")?.let { target ->
              val (path, fromRoot) = dependency.dependencyPath() ?: (null to false)
              // Without a resolvable path the dependency keeps a null path and fromRoot false.
              TuistDependency("project", target, path, line, fromRoot)
            }
          "macro" ->
            dependency.getStringArgument("name")?.let {
              TuistDependency("macro", it, null, line)
            }
          else -> null
        }
      }

    /**
     * Pair(path, fromRoot) for a `.project(path: ...)`. A raw string with a leading `//` is
     * root-relative, so it is flagged `fromRoot` and the `//` prefix stripped.
     * `.relativeToManifest(...)`, `.relativeToCurrentFile(...)` and `.path(...)` resolve as not
     * root-relative; `.relativeToRoot(...)` resolves as root-relative.
     */
    private fun SwiftPackageCall.dependencyPath(): Pair<String, Boolean>? {
      // A plain string path takes precedence over the call forms. For example, "//Modules/Core"
      // gives ("Modules/Core", true) and "../Core" gives ("../Core", false).
      getStringArgument("path")?.let { rawPath ->
        return if (rawPath.startsWith("//")) rawPath.removePrefix("//") to true else rawPath to false
      }
      val path = getCallArgument("path") ?: return null
      // The call form must be an implicit member with an unlabeled argument, or no path is
      // reported.
      if (!path.isImplicitMember) return null
      val value = path.getUnlabeledArgument() ?: return null
      return when (path.callName) {
        "relativeToManifest", "relativeToCurrentFile", "path" -> value to false
        "relativeToRoot" -> value to true
        else -> null
      }
    }

    /**
     * `deploymentTargets` is preferred over `deploymentTarget`. `.iOS("16.0")`,
     * `.iOS(targetVersion: "16.0")` or `.multiplatform(iOS: "15.0")` yield the version string; any
     * other call yields null.
     */
    private fun SwiftPackageCall.tuistDeploymentTarget(): String? {
      val deployments =
        getCallArgument("deploymentTargets")
          ?: getCallArgument("deploymentTarget")
          ?: return null
      return when (deployments.callName) {
        "iOS" -> deployments.getUnlabeledArgument() ?: deployments.getStringArgument("targetVersion")
        "multiplatform" -> deployments.getStringArgument("iOS")
        else -> null
      }
    }
  }
}
