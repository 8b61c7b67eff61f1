/*
 * Describes the Dart ecosystem: a pubspec.yaml marks a project, and a wider set of files is
 * tracked. The tracked set joins pubspec.yaml and melos.yaml with the file half of each
 * FlutterPins version source, the Flutter tool config files and the path half of each platform
 * manifest pair.
 */
package app.detect

import com.altatix.projectmodel.dart.FlutterPins
import tools.jackson.dataformat.yaml.YAMLMapper

class DartProjectDetector : Ecosystem {
    override val id = "pub"
    private val displayName = "Dart"
    override val rank = 55

    override val markerFiles: Set<String> = setOf("pubspec.yaml")

    private val trackedFiles: Set<String> =
        setOf("pubspec.yaml", "melos.yaml") +
            FlutterPins.versionSources.map { (file, _) -> file } +
            FlutterPins.toolConfigFiles +
            platformManifests.map { (_, file) -> file }

    companion object {
        /**
         * Each pair is a platform name and a path relative to the project root, and trackedFiles
         * keeps only the path.
         */
        private val platformManifests = listOf(
            "android" to "android/app/src/main/AndroidManifest.xml",
            "ios" to "ios/Runner.xcodeproj/project.pbxproj",
            "web" to "web/index.html",
            "macos" to "macos/Runner.xcodeproj/project.pbxproj",
            "linux" to "linux/CMakeLists.txt",
            "windows" to "windows/CMakeLists.txt",
        )

        private val yamlMapper: YAMLMapper = YAMLMapper.builder().build()
    }
}
