/*
 * Parses a rockspec written as Lua table assignments and checks the name, version, summary, Lua
 * version range, dependencies, build and test types, module map and installed programs it
 * extracts.
 */
package com.altatix.projectmodel.lua

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** N12: a LuaRocks rockspec. */
class RockspecTest {
    @Test
    fun rockspecGivesMetadataDependenciesAndBuild() {
        val spec = Rockspec.parseRockspec(
            """
            package = "demo"
            version = "1.0-1"
            description = { summary = "A demo", license = "MIT" }
            dependencies = {
               "lua >= 5.1, < 5.5",
               "penlight ~> 1.13",
            }
            test_dependencies = { "busted" }
            build = {
               type = "builtin",
               modules = { demo = "src/demo.lua", ["demo.util"] = "src/demo/util.lua" },
               install = { bin = { demo = "bin/demo" } },
            }
            test = { type = "busted" }
            build.type = "make"
            """.trimIndent(),
        )
        // The lua entry is not kept as a dependency; its constraint becomes the separate lua
        // field.
        assertEquals(listOf("demo", "1.0-1", "A demo", ">= 5.1, < 5.5"), listOf(spec.name, spec.version, spec.summary, spec.lua))
        // Lines count from 1 in the trimmed text, so penlight is on 6 and busted on 8; a
        // dependency with no version has a null constraint.
        assertEquals(listOf("penlight ~> 1.13 6 false", "busted null 8 true"), spec.dependencies.map { "${it.name} ${it.constraint} ${it.line} ${it.test}" })
        // The later build.type assignment does not replace the type set inside the build table.
        assertEquals("builtin" to "busted", spec.buildType to spec.testType)
        assertEquals(mapOf("demo" to "src/demo.lua", "demo.util" to "src/demo/util.lua"), spec.modules)
        assertEquals(mapOf("demo" to "bin/demo"), spec.programs)
        // An assignment with no value leaves the name null.
        assertEquals(null, Rockspec.parseRockspec("package = ").name)
    }
}
