/*
 * Tests the JVM build-file parsers on text given inline or written to a temp directory: Gradle
 * scripts and settings, version catalogs, dependency extraction, Maven poms, sbt builds and Mill
 * builds. The Gradle parsers choose Groovy or Kotlin DSL handling from the file name they are
 * given. The pom tests go through a PomResolver over PathUtils rooted at the temp dir, so every
 * pom is named by its repo-relative path, and loading, lineage, interpolation and version
 * resolution all start from those paths. Each test checks which constructs are picked up, which
 * are skipped and where they are attributed.
 */
package app.detect

import app.detect.CatalogParser.toLibsAccessors
import com.altatix.projectmodel.gradle.CatalogLibrary
import com.altatix.projectmodel.gradle.GradleSettings
import com.altatix.projectmodel.scala.MillBuild
import com.altatix.projectmodel.scala.SbtBuild
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The JVM build models (V1-V7) on build files the tests write. */
class JvmBuildModelsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns the relative path rather than the file, ready for loaders that take repo-relative
     * paths.
     */
    private fun write(path: String, text: String): String =
        path.also { dir.resolve(it).let { f -> Files.createDirectories(f.parent); Files.writeString(f, text) } }

    @Test
    fun `V1 Groovy and Kotlin DSL scripts give plugins, dependencies, tasks and android`() {
        val groovy = GradleScriptParser.parseScript(
            "build.gradle",
            """
            plugins {
                id 'java'
                id 'org.jetbrains.kotlin.jvm' version '2.0.0' apply false
                alias(libs.plugins.spring.boot)
            }
            subprojects {
                apply plugin: 'java-library'
                dependencies { implementation 'org.slf4j:slf4j-api:2.0.9' }
            }
            dependencies {
                implementation project(':core')
                testImplementation 'org.junit.jupiter:junit-jupiter:5.10.0'
            }
            tasks.register('hello') { group = 'demo' }
            application { mainClass = 'app.Main' }
            android {
                namespace = 'com.app'
                buildTypes { debug { applicationIdSuffix = '.debug' } }
            }
            """.trimIndent(),
        )
        // The plugin marked apply false is left out, and the alias keeps only the catalog path
        // after libs.plugins.
        assertEquals(listOf("java", "spring.boot"), groovy.plugins.map { it.id })
        assertTrue(groovy.plugins[1].alias)
        // apply plugin inside subprojects is credited to the subprojects, not to the script
        // itself.
        assertEquals(listOf("java-library"), groovy.forSubprojects.map { it.id })
        // Dependencies inside subprojects go to childDependencies, as group:name without a
        // version.
        assertEquals(listOf("org.slf4j:slf4j-api"), groovy.childDependencies.map { it.externalModuleName })
        // A project dependency has a path and no module name, and an external one the reverse.
        assertEquals(
            listOf(":core" to null, null to "org.junit.jupiter:junit-jupiter"),
            groovy.dependencies.map { it.projectPath to it.externalModuleName },
        )
        assertEquals(listOf(":core"), groovy.projects.map { it.path })
        // The task's group is read from the block passed to register.
        assertEquals(listOf("hello" to "demo"), groovy.tasks.map { it.name to it.group })
        assertEquals(15, groovy.mainClass)
        // The debug package is the namespace followed by the debug applicationIdSuffix.
        assertEquals("com.app.debug", groovy.android?.debugPackage)

        val kts = GradleScriptParser.parseScript(
            "build.gradle.kts",
            """
            plugins {
                kotlin("jvm") version "2.0.0"
                application
            }
            dependencies {
                implementation(libs.ktor.client.core)
                testImplementation(project(":core"))
            }
            listOf("a", "b").forEach { tasks.register(it) }
            tasks.register("hello") { group = "demo" }
            android {
                buildTypes { getByName("debug") { applicationIdSuffix = ".debug" } }
                productFlavors { create("free") { dimension = "tier" } }
            }
            """.trimIndent(),
        )
        // kotlin("jvm") expands to the full Kotlin plugin id, and the bare application plugin is
        // kept as written.
        assertEquals(listOf("org.jetbrains.kotlin.jvm", "application"), kts.plugins.map { it.id })
        // A catalog reference is kept as its accessor text.
        assertEquals("libs.ktor.client.core", kts.dependencies[0].versionCatalogAlias)
        assertEquals(":core", kts.projects.single().path)
        // tasks.register inside forEach over a literal list gives one task per element, with no
        // group.
        assertEquals(listOf("a" to null, "b" to null, "hello" to "demo"), kts.tasks.map { it.name to it.group })
        // The suffix comes from the debug getByName block, and the flavors from create calls.
        assertEquals(".debug" to listOf("free"), kts.android?.let { it.debugSuffix to it.flavors })
        assertTrue(kts.runs())
    }

    @Test
    fun `enclosing blocks scope tasks, project dependencies and test marks`() {
        val groovy = GradleScriptParser.parseScript(
            "build.gradle",
            """
            buildscript { dependencies { classpath project(':plugin') } }
            subprojects { tasks.register('inner') }
            ['a', 'b'].each { tasks.register(it) }
            testing { suites { test { dependencies { implementation project(':fixtures') } } } }
            dependencies { implementation project(':core') }
            """.trimIndent(),
        )
        // Tasks from a literal list's each are counted, but the one inside subprojects is not.
        assertEquals(listOf("a", "b"), groovy.tasks.map { it.name })
        // The buildscript classpath project is not counted, and dependencies inside testing suites
        // are marked as test.
        assertEquals(listOf(":fixtures" to true, ":core" to false), groovy.projects.map { it.path to it.test })

        val kts = GradleScriptParser.parseScript(
            "build.gradle.kts",
            """
            buildscript { dependencies { classpath(project(":plugin")) } }
            allprojects { tasks.register("inner") }
            setOf("x", "y").forEach { name -> tasks.register(name) }
            testing { suites { val integrationTest by registering { dependencies { implementation(projects.fixtures) } } } }
            dependencies { implementation(project(":core")) }
            """.trimIndent(),
        )
        // A named lambda parameter in forEach also expands; the allprojects task is left out.
        assertEquals(listOf("x", "y"), kts.tasks.map { it.name })
        // A type-safe projects accessor is kept as an accessor, with the path used otherwise.
        assertEquals(listOf("projects.fixtures" to true, ":core" to false), kts.projects.map { (it.accessor ?: it.path) to it.test })
    }

    @Test
    fun `V2 settings give the root name, includes, included builds and plugins`() {
        val groovy = GradleSettings.parse(
            "settings.gradle",
            "plugins { id 'org.gradle.toolchains.foojay-resolver-convention' version '0.8.0' }\n" +
                "rootProject.name = 'shop'\ninclude ':app', ':lib:core'\nincludeBuild 'build-logic'\n",
        )
        assertEquals("shop", groovy.rootProjectName)
        // Leading colons are dropped from included paths.
        assertEquals(listOf("app", "lib:core"), groovy.includes)
        assertEquals(listOf("build-logic"), groovy.includedBuilds)
        assertEquals(listOf("org.gradle.toolchains.foojay-resolver-convention"), groovy.plugins.map { it.id })
        // includes holds for lib because lib:core lies under it, and fails for web.
        assertTrue(groovy.includes("lib") && !groovy.includes("web"))

        // The literal ":app" is kept while the non-literal name is skipped.
        val kts = GradleSettings.parse("settings.gradle.kts", "rootProject.name = \"shop\"\ninclude(\":app\", name)\n")
        assertEquals("shop" to listOf("app"), kts.rootProjectName to kts.includes)
        // A non-literal argument makes the module list incomplete.
        assertTrue(kts.includesByCode)
    }

    @Test
    fun `V3 catalog libraries, accessors and plugin ids`() {
        val toml = """
            [versions]
            ktor = "2.3.7"
            [libraries]
            ktor-client-core = { module = "io.ktor:ktor-client-core", version.ref = "ktor" }
            junit = "junit:junit:4.13.2"
            [plugins]
            kotlin-jvm = { id = "org.jetbrains.kotlin.jvm", version = "2.0.0" }
        """.trimIndent()
        val catalog = CatalogParser.parseCatalog(toml)
        // version.ref is resolved through [versions], so ktor gives 2.3.7.
        assertEquals(CatalogLibrary("io.ktor:ktor-client-core", "2.3.7"), catalog["ktor-client-core"])
        // Accessors turn dashes into dots under libs., and the string-notation junit library gets
        // one too.
        assertEquals(setOf("libs.ktor.client.core", "libs.junit"), catalog.toLibsAccessors().keys)
        // Plugin aliases map to their ids with dots for dashes; the version is dropped.
        assertEquals(mapOf("kotlin.jvm" to "org.jetbrains.kotlin.jvm"), CatalogParser.parsePluginIds(toml))
    }

    @Test
    fun `V4 dependencies of Groovy and Kotlin DSL scripts`() {
        // Covers map notation, platform(), an interpolated version, files(), a configuration
        // block, and a dependency inside an if.
        val groovy = GradleDependencyExtractor.parseDependencies(
            "build.gradle",
            "dependencies {\n  implementation group: 'com.google.guava', name: 'guava', version: '33.0.0-jre'\n" +
                "  api platform('org.springframework.boot:spring-boot-dependencies:3.2.0')\n" +
                "  implementation \"com.foo:bar:${'$'}v\"\n  implementation files('x.jar')\n" +
                "  runtimeOnly('org.postgresql:postgresql:42.7.1') { transitive = false }\n  if (ci) { runtimeOnly 'x:y:1' }\n}\n",
        )
        // Map notation is joined into group:name, platform is unwrapped, the interpolated version
        // becomes null, and files() and the if-guarded line are left out.
        assertEquals(
            listOf("com.google.guava:guava" to "33.0.0-jre", "org.springframework.boot:spring-boot-dependencies" to "3.2.0", "com.foo:bar" to null, "org.postgresql:postgresql" to "42.7.1"),
            groovy.map { it.externalModuleName to it.externalModuleVersion },
        )
        // Positions are line numbers counted from 1; the files() line, the fifth, gives no entry.
        assertEquals(listOf(2, 3, 4, 6), groovy.map { it.position })

        val kts = GradleDependencyExtractor.parseDependencies(
            "build.gradle.kts",
            "dependencies {\n  implementation(\"io.ktor:ktor-server-core:2.3.7\") { exclude(group = \"x\") }\n  \"kapt\"(kotlin(\"stdlib\"))\n" +
                "  implementation(project(\":core\"))\n  implementation(someHelper())\n}\n",
        )
        // The quoted "kapt" configuration loses its quotes.
        assertEquals(listOf("implementation", "kapt", "implementation", "implementation"), kts.map { it.configuration })
        // kotlin("stdlib") expands to the Kotlin group and a kotlin- prefixed artifact.
        assertEquals(listOf("io.ktor:ktor-server-core", "org.jetbrains.kotlin:kotlin-stdlib"), kts.take(2).map { it.externalModuleName })
        assertEquals(":core", kts[2].projectPath)
        // A call that cannot be resolved is kept whole as unsolvedReference.
        assertEquals("implementation(someHelper())", kts[3].unsolvedReference)
    }

    @Test
    fun `V5 poms resolve parents, properties, managed versions, BOMs and modules`() {
        write(
            "pom.xml",
            """
            <project>
              <groupId>org.shop</groupId><artifactId>parent</artifactId><version>1.0</version>
              <packaging>pom</packaging>
              <modules><module>app</module></modules>
              <properties><jackson.version>2.17.0</jackson.version><java.version>17</java.version></properties>
              <dependencyManagement><dependencies>
                <dependency><groupId>com.fasterxml.jackson.core</groupId><artifactId>jackson-databind</artifactId><version>${'$'}{jackson.version}</version></dependency>
                <dependency><groupId>org.springframework.boot</groupId><artifactId>spring-boot-dependencies</artifactId><version>3.2.0</version><type>pom</type><scope>import</scope></dependency>
              </dependencies></dependencyManagement>
            </project>
            """.trimIndent(),
        )
        // The module pom starts with a byte-order mark, inherits its groupId and version from the
        // parent, and leaves out the dependency version and the plugin groupId.
        write(
            "app/pom.xml",
            "\uFEFF<project>\n  <parent><groupId>org.shop</groupId><artifactId>parent</artifactId><version>1.0</version></parent>\n" +
                "  <artifactId>app</artifactId>\n  <name>${'$'}{project.groupId}-${'$'}{project.version}</name>\n  <dependencies>\n" +
                "    <dependency><groupId>com.fasterxml.jackson.core</groupId><artifactId>jackson-databind</artifactId></dependency>\n" +
                "  </dependencies>\n  <build><plugins><plugin><artifactId>maven-compiler-plugin</artifactId></plugin></plugins></build>\n</project>\n",
        )
        val resolver = PomResolver(PathUtils(dir, emptyList()))
        val root = resolver.loadPom("pom.xml")!!
        // loadModules follows the parent's modules list to app/pom.xml.
        val app = resolver.loadModules(root).single()
        assertEquals("app/pom.xml", app.path)
        // getLineage starts with the pom itself and walks up, so it is reversed here to read root
        // first.
        assertEquals(listOf("parent", "app"), resolver.getLineage(app).map { it.artifactId }.reversed())
        // groupId and version come from the parent, since app declares neither.
        assertEquals("org.shop-1.0", resolver.interpolate(app, "${'$'}{project.groupId}-${'$'}{project.version}"))
        val dependency = app.dependencies.single()
        // The version is found in the parent's dependencyManagement and then through its
        // jackson.version property.
        assertEquals("2.17.0", resolver.resolveVersion(app, dependency))
        // Line counting is not shifted by the byte-order mark: the dependency is on the sixth
        // line.
        assertEquals(6, dependency.line)
        // The import-scoped pom in the parent's dependencyManagement counts as a BOM for app.
        assertEquals(listOf("org.springframework.boot:spring-boot-dependencies"), resolver.getImportedBoms(app))
        // resolveProperty gives the pom that defines the property along with its value.
        assertEquals("pom.xml" to "17", resolver.resolveProperty(app, "java.version")?.let { it.first.path to it.second })
        // A plugin with no groupId takes the default Maven plugins group.
        assertEquals("org.apache.maven.plugins:maven-compiler-plugin", app.plugins.single().let { "${it.groupId}:${it.artifactId}" })
        // collectPoms lists the root first, then its modules.
        assertEquals(listOf("pom.xml", "app/pom.xml"), resolver.collectPoms(root).map { it.path })
    }

    @Test
    fun `pom parents must match, stay in the repo and not loop`() {
        // a and b each name the other as parent, forming a loop.
        write("a/pom.xml", "<project><parent><artifactId>b</artifactId><relativePath>../b</relativePath></parent><artifactId>a</artifactId></project>")
        write("b/pom.xml", "<project><parent><artifactId>a</artifactId><relativePath>../a/pom.xml</relativePath></parent><artifactId>b</artifactId></project>")
        write("c/pom.xml", "<project><parent><artifactId>other</artifactId><relativePath>../a</relativePath></parent><artifactId>c</artifactId></project>")
        // d has an empty relativePath and a module path that leaves the repo.
        write("d/pom.xml", "<project><parent><artifactId>x</artifactId><relativePath/></parent><artifactId>d</artifactId><modules><module>../../e</module></modules></project>")
        val resolver = PomResolver(PathUtils(dir, emptyList()))
        // The lineage stops once it would loop back, giving a then b.
        assertEquals(listOf("a", "b"), resolver.getLineage(resolver.loadPom("a/pom.xml")!!).map { it.artifactId })
        // c's relativePath finds a, whose artifactId is not other, so c has no parent.
        assertEquals(null, resolver.getParentPom(resolver.loadPom("c/pom.xml")!!))
        val d = resolver.loadPom("d/pom.xml")!!
        // An empty relativePath gives no parent path, and the module outside the repo is dropped.
        assertEquals(null to emptyList<Any>(), d.parentPath to resolver.loadModules(d))
    }

    @Test
    fun `V6 sbt projects with settings, libraries and project links`() {
        val build = SbtBuild.parse(
            """
            ThisBuild / scalaVersion := "3.3.1"
            lazy val core = (project in file("core"))
              .settings(
                name := "shop-core",
                libraryDependencies ++= Seq("org.typelevel" %% "cats-core" % "2.10.0"),
                libraryDependencies += "org.scalameta" %% "munit" % "1.0.0" % Test
              )
            lazy val app = project.in(file("app")).dependsOn(core)
            lazy val root = (project in file(".")).aggregate(core, app)
            """.trimIndent(),
        )
        // The ThisBuild scalaVersion is taken as the build's own.
        assertEquals("3.3.1", build.scalaVersion)
        // Projects are looked up by the folder given to file(...).
        val core = build.at("core")!!
        assertEquals("shop-core", core.name)
        assertEquals(
            listOf("org.typelevel:cats-core" to null, "org.scalameta:munit" to "test"),
            core.libraries.map { it.coordinates to it.configuration },
        )
        assertEquals(listOf("core"), build.at("app")?.dependsOn)
        // file(".") puts the root project at the empty path.
        assertEquals(listOf("core", "app"), build.at("")?.aggregate)
    }

    @Test
    fun `V7 Mill modules with nested tests and dependencies`() {
        val build = MillBuild.parse(
            """
            package build
            import mill._, scalalib._

            object core extends ScalaModule {
              def scalaVersion = "3.3.1"
              def ivyDeps = Agg(ivy"com.lihaoyi::upickle:3.1.3", mvn"org.slf4j:slf4j-api:2.0.9")
              object test extends ScalaTests with TestModule.Munit
            }
            object app extends ScalaModule {
              def scalaVersion = "3.3.1"
              def moduleDeps = Seq(core)
            }
            """.trimIndent(),
        )
        // The nested test object gets the dotted path core.test and is listed right after core.
        assertEquals(listOf("core", "core.test", "app"), build.modules.map { it.path })
        val core = build.modules[0]
        assertEquals("3.3.1", core.scalaVersion)
        // ivy with a double colon is cross-built, and mvn with a single colon is not.
        assertEquals(listOf("com.lihaoyi:upickle:3.1.3:true", "org.slf4j:slf4j-api:2.0.9:false"), core.libraries.map { "${it.coordinates}:${it.version}:${it.cross}" })
        // The nested tests module is flagged as a test and core is not.
        assertTrue(build.modules[1].test)
        assertFalse(core.test)
        assertEquals(listOf("core"), build.modules[2].moduleDeps)
    }
}
