package com.altatix.projectmodel.maven

/**
 * One `pom.xml`.
 *
 * `path` is the pom's directory; `parentPath` is that same thing for the
 * parent pom.
 *
 * The later fields all have defaults:
 * - [packaging] the pom's `<packaging>`;
 * - [parentLine]/[moduleLines]/[propertyLines] the lines of the parent, the
 *   modules and the properties;
 * - [plugins] the declared plugins;
 * - [mentioned] the plugins the pom mentions;
 * - [sections] which whole `<...>` XML sections are present;
 * - [mainClassLine] the line of the `<mainClass>` value;
 * - [parentVersion] the parent's `<version>`.
 */
data class MavenPom(
    val path: String,
    val groupId: String?,
    val artifactId: String?,
    val version: String?,
    val parent: String?,
    val parentPath: String?,
    val properties: Map<String, String>,
    val managed: List<MavenDeclared>,
    val dependencies: List<MavenDeclared>,
    val modules: List<String>,
    val packaging: String? = null,
    val parentLine: Int? = null,
    val moduleLines: Map<String, Int> = emptyMap(),
    val propertyLines: Map<String, Int> = emptyMap(),
    val plugins: List<MavenPlugin> = emptyList(),
    val mentioned: List<MavenPlugin> = emptyList(),
    val sections: Set<String> = emptySet(),
    val mainClassLine: Int? = null,
    val parentVersion: String? = null,
)
