package app.detect

import com.altatix.projectmodel.environment.EnvProject
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The JVM environment jobs (C2a, C2b, C3e, C3f, V8, the JDK part of C8) on a fake home and projects. */
class JvmEnvironmentTest {
    @TempDir
    lateinit var dir: Path

    private fun write(path: String, text: String): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    private fun script(path: String, body: String = "") = write(path, "#!/bin/sh\n$body\n").also { it.toFile().setExecutable(true) }

    /** A JDK at [home] (under the test dir); [release] null leaves its version to `java -version`. */
    private fun jdk(home: String, release: String?, version: String = "") {
        script("$home/bin/java", "echo 'openjdk version \"$version\"' >&2")
        write("$home/bin/javac", "")
        release?.let { write("$home/release", it) }
    }

    private fun host(env: Map<String, String> = emptyMap()) =
        HostInstallSource(dir.resolve("home"), mapOf("PATH" to dir.resolve("empty-bin").toString()) + env, dir.resolve("root"))

    /** The files under the project [root], relative to it. */
    private fun names(root: String): List<String> =
        dir.resolve(root).let { base -> Files.walk(base).use { s -> s.filter(Files::isRegularFile).map { base.relativize(it).toString() }.toList() } }

    private fun sdkmanJdk21() = jdk("home/.sdkman/candidates/java/21.0.2-tem", "JAVA_VERSION=\"21.0.2\"\nIMPLEMENTOR=\"Eclipse Adoptium\"\n")

    @Test
    fun `C2a Gradle report from the toolchain, wrapper and catalog`() = runBlocking {
        sdkmanJdk21()
        write("g/settings.gradle.kts", "plugins { id(\"org.gradle.toolchains.foojay-resolver-convention\") version \"0.8.0\" }\n")
        write("g/build.gradle.kts", "plugins { kotlin(\"jvm\") }\nkotlin {\n    jvmToolchain(21)\n}\n")
        script("g/gradlew")
        write("g/gradle/wrapper/gradle-wrapper.properties", "distributionUrl=https\\://example.invalid/gradle-8.5-bin.zip\n")
        write("g/gradle/libs.versions.toml", "[versions]\nkotlin = \"2.0.0\"\n")
        val resolver = EnvironmentResolver(host())
        val report = resolver.resolveEnvironment(dir.resolve("g"), names("g"), EnvProject("g", "gradle", "", "build.gradle.kts"), emptyMap())!!
        resolver.shutdown()
        assertEquals(
            listOf("jdk 21.0.2 21 ready build.gradle.kts 3", "gradle 8.5 (wrapper) null ready gradle/wrapper/gradle-wrapper.properties null", "kotlin 2.0.0 null ready gradle/libs.versions.toml null"),
            report.facets.map { "${it.id} ${it.version} ${it.required} ${it.state} ${it.sourceFile} ${it.sourceLine}" },
        )
        assertEquals(
            mapOf("jdk" to "ready", "wrapper" to "ready", "wrapper-jar" to "missing"),
            report.checks.filter { it.key in setOf("jdk", "wrapper", "wrapper-jar") }.associate { it.key to it.state },
        )
    }

    @Test
    fun `a Gradle module without its own wrapper needs an installed Gradle`() = runBlocking {
        script("g/gradlew")
        write("g/app/build.gradle", "plugins { id 'java' }\n")
        val resolver = EnvironmentResolver(host())
        val report = resolver.resolveEnvironment(dir.resolve("g"), names("g"), EnvProject("a", "gradle", "app", "app/build.gradle"), emptyMap())!!
        resolver.shutdown()
        assertEquals(listOf("missing", "missing"), report.facets.map { it.state })
        val gradle = report.checks.single { it.key == "gradle" }
        assertEquals("missing" to "brew install gradle", gradle.state to gradle.fix?.command)
        assertTrue(gradle.message.endsWith("the build above has a wrapper it could run with."))
    }

    @Test
    fun `C2b Maven report from the parent pom and the wrapper`() = runBlocking {
        sdkmanJdk21()
        write("m/pom.xml", "<project><groupId>g</groupId><artifactId>parent</artifactId>\n<properties>\n<maven.compiler.release>17</maven.compiler.release>\n</properties></project>\n")
        write("m/app/pom.xml", "<project><parent><groupId>g</groupId><artifactId>parent</artifactId></parent><artifactId>app</artifactId></project>\n")
        script("m/mvnw")
        write("m/.mvn/wrapper/maven-wrapper.properties", "distributionUrl=https://example.invalid/apache-maven/3.9.6/apache-maven-3.9.6-bin.zip\n")
        val resolver = EnvironmentResolver(host())
        val report = resolver.resolveEnvironment(dir.resolve("m"), names("m"), EnvProject("m", "maven", "app", "app/pom.xml"), emptyMap())!!
        resolver.shutdown()
        assertEquals(
            listOf("jdk 21.0.2 17 or newer ready pom.xml 3", "maven 3.9.6 (wrapper) null ready .mvn/wrapper/maven-wrapper.properties null"),
            report.facets.map { "${it.id} ${it.version} ${it.required} ${it.state} ${it.sourceFile} ${it.sourceLine}" },
        )
        assertEquals("ready", report.checks.single { it.key == "wrapper" }.state)
    }

    private val runner = object : CommandRunner {
        override suspend fun run(path: Path, args: List<String>): String? = null
    }

    @Test
    fun `C3e Gradle Java and Kotlin levels, read and written`() = runBlocking {
        sdkmanJdk21()
        write("g/build.gradle", "plugins { id 'java' }\n")
        val kts = "plugins { kotlin(\"jvm\") }\njava { sourceCompatibility = JavaVersion.VERSION_1_8 }\n" +
            "kotlin { compilerOptions { jvmTarget.set(JvmTarget.JVM_1_8) } }\n"
        write("g/lib/build.gradle.kts", kts)
        val project = EnvProject("g", "gradle", "", "build.gradle")
        val writer = LevelWriter(host(), runner)
        val levels = writer.collectLevels(dir.resolve("g"), names("g"), project).associateBy { it.key }
        assertEquals(listOf("java", "kotlin-jvm-target"), levels.keys.toList())
        val java = levels.getValue("java")
        assertEquals(listOf("8", "lib/build.gradle.kts", 2), listOf(java.current, java.sourceFile, java.line))
        assertEquals("1.8", levels.getValue("kotlin-jvm-target").current)
        assertEquals(kts.replace("VERSION_1_8", "VERSION_11"), writer.writeValue(project, java, "11", kts))
        // With no level set, the root script gets a toolchain block.
        val root = writer.collectLevels(dir.resolve("g"), listOf("build.gradle"), project).single()
        assertEquals(
            "plugins { id 'java' }\n\njava {\n    toolchain {\n        languageVersion = JavaLanguageVersion.of(21)\n    }\n}\n",
            writer.writeValue(project, root, "21", "plugins { id 'java' }\n"),
        )
    }

    @Test
    fun `C3f Maven levels through properties and the compiler plugins, read and written`() = runBlocking {
        val pom = """
            <project>
              <properties>
                <java.version>17</java.version>
                <kotlin.version>2.0.0</kotlin.version>
                <maven.compiler.source>${'$'}{java.version}</maven.compiler.source>
              </properties>
              <build><plugins>
                <plugin><artifactId>maven-compiler-plugin</artifactId><configuration><release>${'$'}{java.version}</release></configuration></plugin>
                <plugin><artifactId>kotlin-maven-plugin</artifactId><configuration><jvmTarget>17</jvmTarget><languageVersion>2.0</languageVersion></configuration></plugin>
              </plugins></build>
            </project>
        """.trimIndent()
        write("m/pom.xml", pom)
        val project = EnvProject("m", "maven", "", "pom.xml")
        val writer = LevelWriter(host(), runner)
        val levels = writer.collectLevels(dir.resolve("m"), listOf("pom.xml"), project).associateBy { it.key }
        assertEquals(listOf("java", "kotlin-jvm-target", "kotlin-language"), levels.keys.toList())
        assertEquals(listOf("17", 3), levels.getValue("java").let { listOf(it.current, it.line) })
        assertEquals("2.0", levels.getValue("kotlin-language").current)
        assertEquals(pom.replace("<java.version>17", "<java.version>21"), writer.writeValue(project, levels.getValue("java"), "21", pom))
        // A pom without a Java level gets maven.compiler.release in its properties.
        val bare = "<project>\n  <properties>\n    <a>1</a>\n  </properties>\n</project>\n"
        val java = writer.collectLevels(dir.resolve("m"), listOf("pom.xml"), project).first()
        assertEquals(bare.replace("<a>1</a>", "<a>1</a>\n    <maven.compiler.release>21</maven.compiler.release>"), writer.writeValue(project, java, "21", bare))
    }

    @Test
    fun `JDK pins follow daemon criteria, build scripts, sdkmanrc and java-version in that order`() {
        write("t/.java-version", "11\n")
        write("t/.sdkmanrc", "# pin\njava=17.0.9-tem\n")
        write("t/app/build.gradle", "java {\n  toolchain {\n    languageVersion = JavaLanguageVersion.of(21)\n  }\n}\n")
        fun pin() = JdkToolchainDetector.detect("", PathUtils(dir.resolve("t"), names("t")))?.let { "${it.value.text} ${it.evidence.file}:${it.evidence.line}" }
        assertEquals("21 app/build.gradle:3", pin())
        write("t/build.gradle", "kotlin { jvmToolchain 22 }\n")
        assertEquals("22 build.gradle:1", pin())
        write("t/gradle/gradle-daemon-jvm.properties", "toolchainVersion=1.8\n")
        assertEquals("8 gradle/gradle-daemon-jvm.properties:1", pin())
        Files.delete(dir.resolve("t/gradle/gradle-daemon-jvm.properties"))
        Files.delete(dir.resolve("t/build.gradle"))
        Files.delete(dir.resolve("t/app/build.gradle"))
        assertEquals("17 .sdkmanrc:2", pin())
        Files.delete(dir.resolve("t/.sdkmanrc"))
        assertEquals("11 .java-version:1", pin())
    }

    @Test
    fun `Maven levels are added where the pom has room, and kept in their spelling`() = runBlocking {
        val project = EnvProject("m", "maven", "", "pom.xml")
        val writer = LevelWriter(host(), runner)
        write("m/pom.xml", "<project/>\n")
        val java = writer.collectLevels(dir.resolve("m"), listOf("pom.xml"), project).single()
        fun written(pom: String) = writer.writeValue(project, java, "11", pom)
        assertEquals(
            "<project>\n  <properties>\n    <maven.compiler.release>11</maven.compiler.release>\n  </properties>\n\n  <dependencies/>\n</project>\n",
            written("<project>\n  <dependencies/>\n</project>\n"),
        )
        assertEquals(
            "<project>\n  <properties>\n    <maven.compiler.release>11</maven.compiler.release>\n  </properties>\n</project>\n",
            written("<project>\n  <properties/>\n</project>\n"),
        )
        val legacy = "<project><properties><maven.compiler.source>1.7</maven.compiler.source></properties></project>"
        assertEquals(legacy.replace(">1.7<", ">1.8<"), writer.writeValue(project, java, "8", legacy))
        assertEquals("pom.xml no longer sets the Kotlin API.", assertThrows<WriteException> {
            writer.writeValue(project, java.copy(key = "kotlin-api", label = "Kotlin API"), "11", legacy)
        }.message)
    }

    @Test
    fun `V8 JDK usages from gradle properties and the idea folder`() {
        write("home/.gradle/gradle.properties", "# mine\norg.gradle.java.home=/opt/jdk-17\n")
        write("p/.idea/misc.xml", "<project>\n  <component name=\"ProjectRootManager\" project-jdk-name=\"corretto-21\" project-jdk-type=\"JavaSDK\"/>\n</project>\n")
        write("p/.idea/gradle.xml", "<project>\n  <option name=\"gradleJvm\" value=\"#GRADLE_LOCAL_JAVA_HOME\"/>\n</project>\n")
        write("p/.gradle/config.properties", "java.home=/opt/jdk-22\n")
        write(
            "home/.config/JetBrains/IntelliJIdea2024.1/options/jdk.table.xml",
            "<application><component name=\"ProjectJdkTable\"><jdk version=\"2\"><name value=\"corretto-21\"/><type value=\"JavaSDK\"/>" +
                "<homePath value=\"\$USER_HOME\$/.jdks/corretto-21\"/></jdk></component></application>\n",
        )
        val ctx = UsageContext("gradle", "", PathUtils(dir.resolve("p"), emptyList()), dir.resolve("p"), dir.resolve("home"), emptyMap())
        assertEquals(
            listOf("50 /opt/jdk-17 ~/.gradle/gradle.properties 2"),
            GradlePropertiesUsages().findUsages(ctx).map { "${it.weight} ${it.home} ${it.file} ${it.line}" },
        )
        assertEquals(
            listOf("${dir.resolve("home/.jdks/corretto-21")} .idea/misc.xml 2", "/opt/jdk-22 .idea/gradle.xml 2"),
            IdeaJdkDetector().findUsages(ctx).map { "${it.home} ${it.file} ${it.line}" },
        )
    }

    @Test
    fun `C8 JDKs from version managers, JAVA_HOME and their release files`() = runBlocking {
        sdkmanJdk21()
        jdk("home/.gradle/jdks/jdk-17.0.9", null, "17.0.9")
        // The JVM's "Picked up" line comes before the version and holds a number of its own.
        script("home/.gradle/jdks/jdk-17.0.9/bin/java", "echo 'Picked up JAVA_TOOL_OPTIONS: -Xmx512m' >&2; echo 'openjdk version \"17.0.9\"' >&2")
        jdk("root/Library/Java/JavaVirtualMachines/zulu-11.jdk/Contents/Home", "JAVA_VERSION=\"1.8.0_392\"\nIMPLEMENTOR=\"Azul Systems, Inc.\"\n")
        // No javac: a runtime, not a JDK.
        script("home/.jdks/jre-21/bin/java")
        jdk("opt/jdk-23-ea", "JAVA_VERSION=\"23-ea\"\n")
        val installs = host(mapOf("JAVA_HOME" to dir.resolve("opt/jdk-23-ea").toString())).findInstalls("jdk")
        assertEquals(
            listOf("macOS 8.0.392 Zulu false", "SDKMAN 21.0.2 Temurin false", "Gradle 17.0.9 null false", "JAVA_HOME 23 null true"),
            installs.map { "${it.source} ${it.version} ${it.vendor} ${it.preRelease}" },
        )
    }
}
