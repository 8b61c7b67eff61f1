/*
 * Parses MSBuild project XML into an MsBuildProject. parse first folds PropertyGroup children into
 * a property map, then collects PackageReference and ProjectReference items from ItemGroups, and
 * finally derives frameworks, the test flag and the SDK from them. runnable and web then classify
 * the project from the SDK name and output type. readPackageVersions separately reads
 * PackageVersion items into a name-to-version map.
 */
package com.altatix.projectmodel.dotnet

import java.util.Locale
import org.w3c.dom.Element
import app.detect.LineNumberedXml

data class MsBuildProject(
    val sdk: String?,
    val frameworks: List<String>,
    val outputType: String?,
    val assemblyName: String?,
    val packages: List<PackageReference>,
    val references: List<ProjectReference>,
    /** Set from IsTestProject or a known test package. */
    val test: Boolean,
) {
    /**
     * Drops any text after a slash, so "Microsoft.NET.Sdk.Web/8.0.0" gives "Microsoft.NET.Sdk.Web"
     * and versioned SDKs still match the checks below.
     */
    private val sdkName: String? get() = sdk?.substringBefore('/')

    /** Executable output type, or no output type with a running SDK. */
    val runnable: Boolean
        get() = outputType?.lowercase(Locale.ROOT) in setOf("exe", "winexe") ||
            (outputType == null && sdkName in RUNNING_SDKS)

    /** Uses the Web or Blazor WebAssembly SDK. */
    val web: Boolean
        get() = sdkName == "Microsoft.NET.Sdk.Web" ||
            sdkName == "Microsoft.NET.Sdk.BlazorWebAssembly"

    companion object {
        /**
         * A project using one of these SDKs with no OutputType counts as runnable.
         */
        private val RUNNING_SDKS = setOf(
            "Microsoft.NET.Sdk.Web",
            "Microsoft.NET.Sdk.Worker",
            "Microsoft.NET.Sdk.BlazorWebAssembly",
            "Aspire.AppHost.Sdk",
        )

        /**
         * Package names are matched against these ignoring case, and any single match marks the
         * project as a test project.
         */
        private val TEST_PACKAGES = setOf(
            "Microsoft.NET.Test.Sdk",
            "xunit",
            "xunit.v3",
            "NUnit",
            "MSTest",
            "MSTest.TestFramework",
            "TUnit",
        )

        fun parse(text: String): MsBuildProject? {
            // A leading byte order mark is removed before parsing, and unparseable text yields
            // null.
            val doc = LineNumberedXml.parseDocument(text.removePrefix("\uFEFF")) ?: return null
            val props = mutableMapOf<String, String>()
            val groups = doc.findChildElements("PropertyGroup")
            // Conditional groups first, so unconditional values override them.
            for (group in groups.filter { it.getAttribute("Condition").isNotEmpty() } +
                groups.filter { it.getAttribute("Condition").isEmpty() }) {
                for (i in 0 until group.childNodes.length) {
                    // Only element nodes become properties, so text and comment nodes are skipped.
                    val node = group.childNodes.item(i) as? Element ?: continue
                    val value = node.textContent.trim()
                    // An empty value is stored only for a new key. A conditional OutputType "Exe"
                    // followed by an empty unconditional OutputType therefore keeps "Exe", while a
                    // later non-empty value replaces it.
                    if (value.isNotEmpty() || !props.containsKey(node.tagName)) {
                        props[node.tagName] = value
                    }
                }
            }

            // The name comes from Include, else Update, and items with neither are dropped.
            val packages = doc.findChildElements("ItemGroup")
                .flatMap { LineNumberedXml.childrenByTag(it, "PackageReference") }
                .mapNotNull { el ->
                    val name = el.getAttribute("Include").ifEmpty { el.getAttribute("Update") }
                        .takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    // The version is taken from the VersionOverride attribute, then a
                    // VersionOverride child, then the Version attribute, then a Version child, and
                    // is null if none is present.
                    val version = el.getAttribute("VersionOverride").takeIf { it.isNotEmpty() }
                        ?: LineNumberedXml.childTextByTag(el, "VersionOverride")
                        ?: el.getAttribute("Version").takeIf { it.isNotEmpty() }
                        ?: LineNumberedXml.childTextByTag(el, "Version")
                    // This is true when any semicolon-separated entry equals "all" ignoring case,
                    // so "compile; All" gives true.
                    val privateAll = (el.getAttribute("PrivateAssets").takeIf { it.isNotEmpty() }
                        ?: LineNumberedXml.childTextByTag(el, "PrivateAssets"))
                        ?.split(';')?.any { it.trim().equals("all", true) } == true
                    // The line falls back to 1 when lineOf gives none.
                    PackageReference(name, version, LineNumberedXml.lineOf(el) ?: 1, privateAll)
                }

            // Backslashes become slashes, so "..\Lib\Lib.csproj" becomes "../Lib/Lib.csproj".
            val references = doc.findChildElements("ItemGroup")
                .flatMap { LineNumberedXml.childrenByTag(it, "ProjectReference") }
                .mapNotNull { el ->
                    el.getAttribute("Include").takeIf { it.isNotEmpty() }
                        ?.let { ProjectReference(it.replace('\\', '/'), LineNumberedXml.lineOf(el) ?: 1) }
                }

            // TargetFrameworks wins over TargetFramework. "net8.0; net9.0;" yields two entries,
            // and a project with neither property yields an empty list.
            val frameworks = (props["TargetFrameworks"] ?: props["TargetFramework"] ?: "")
                .split(';').map { it.trim() }.filter { it.isNotEmpty() }

            // A missing IsTestProject is null, which never equals "true", so only packages can
            // mark the project as a test project then.
            val isTest = props["IsTestProject"].equals("true", true) ||
                packages.any { pkg -> TEST_PACKAGES.any { it.equals(pkg.name, true) } }

            return MsBuildProject(
                sdk = doc.getAttribute("Sdk").takeIf { it.isNotEmpty() }
                    // Sdk may also be given as a child element.
                    ?: doc.findChildElements("Sdk").firstOrNull()?.getAttribute("Name")?.takeIf { it.isNotEmpty() },
                frameworks = frameworks,
                outputType = props["OutputType"]?.takeIf { it.isNotEmpty() },
                assemblyName = props["AssemblyName"]?.takeIf { it.isNotEmpty() },
                packages = packages,
                references = references,
                test = isTest,
            )
        }

        /** Package versions declared by `PackageVersion` items. */
        fun readPackageVersions(text: String): Map<String, String> {
            val doc = LineNumberedXml.parseDocument(text.removePrefix("\uFEFF")) ?: return emptyMap()
            return doc.findChildElements("ItemGroup")
                .flatMap { LineNumberedXml.childrenByTag(it, "PackageVersion") }
                .mapNotNull { el ->
                    val name = el.getAttribute("Include").takeIf { it.isNotEmpty() }
                        ?: return@mapNotNull null
                    // Items lacking a name or a version are dropped, and for duplicate names toMap
                    // keeps the last one.
                    val version = el.getAttribute("Version").takeIf { it.isNotEmpty() }
                        ?: LineNumberedXml.childTextByTag(el, "Version")
                        ?: return@mapNotNull null
                    name to version
                }
                .toMap()
        }

        private fun Element.findChildElements(tag: String): List<Element> =
            LineNumberedXml.childrenByTag(this, tag)
    }
}
