package com.altatix.projectmodel.nativebuild

import app.detect.CMakePresetLoader
import app.detect.PathUtils

/**
 * CMake presets from `CMakePresets.json` ([PROJECT]) / `CMakeUserPresets.json` ([USER]).
 */
data class CMakePresets(
    val configure: List<CMakeConfigurePreset>,
    val build: List<CMakeStepPreset>,
    val test: List<CMakeStepPreset>,
    /** The Presets files read. */
    val files: List<String>,
) {
    /**
     * True when at least one preset of any kind was read; a non-empty [files] alone does not
     * count.
     */
    val any: Boolean get() = configure.isNotEmpty() || build.isNotEmpty() || test.isNotEmpty()

    /** The configure preset named [name], if any. */
    fun configure(name: String?): CMakeConfigurePreset? =
        if (name == null) null else configure.firstOrNull { it.name == name }

    companion object {
        /** The project's shared presets file. */
        const val PROJECT: String = "CMakePresets.json"

        /** The user's local presets file. */
        const val USER: String = "CMakeUserPresets.json"

        /**
         * No presets and no files read.
         */
        val NONE: CMakePresets = CMakePresets(emptyList(), emptyList(), emptyList(), emptyList())

        /**
         * [environment] is passed as is to the loader.
         */
        fun loadPresets(path: String, locator: PathUtils, environment: Map<String, String>): CMakePresets =
            CMakePresetLoader(path, locator, environment).loadPresets()
    }
}
