/*
 * Checks three Go analyzers against small inline inputs: build-constraint evaluation and tag
 * collection, struct layout with padding and a suggested field order, and the grouping of
 * govulncheck JSON lines into findings. Each test builds its input in memory or in a JUnit
 * temporary directory and asserts exact values, so any change to an analyzer's output shape or
 * numbers shows up here.
 */
package com.altatix.projectmodel.go

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class GoAnalyzersTest {
    /**
     * Shared target for most constraint checks; variants are made with copy rather than by
     * building new contexts.
     */
    private val linux = GoBuildContext(goos = "linux", goarch = "amd64")

    @Test
    fun `G1 build lines, file suffixes and custom tags decide which files build`(@TempDir dir: Path) {
        // With only goos and goarch set, linux is true and experimental false, so the file can
        // only be excluded if !cgo is false, meaning this context counts cgo as set; the expected
        // tag list names just experimental, not linux or cgo.
        val tagged = "//go:build linux && (experimental || !cgo)\n\npackage a\n"
        assertEquals(GoConstraintEval(false, "linux && (experimental || !cgo)", listOf("experimental"),
            "Excluded by //go:build linux && (experimental || !cgo)"), GoBuildConstraints.evaluateFile("a.go", tagged, linux))
        // Adding experimental to the tags makes the parenthesised group true whatever cgo is.
        assertTrue(GoBuildConstraints.evaluateFile("a.go", tagged, linux.copy(tags = setOf("experimental"))).included)
        // The _windows filename suffix alone excludes the file, with no build line at all.
        assertFalse(GoBuildConstraints.evaluateFile("a_windows.go", "package a\n", linux).included)
        // In the +build form a space ORs terms and a comma ANDs them, so linux,amd64 matches.
        assertTrue(GoBuildConstraints.evaluateFile("a.go", "// +build linux,amd64 darwin\n\npackage a\n", linux).included)
        // GOOS=ios builds darwin files, not the other way round.
        assertTrue(GoBuildConstraints.evaluateFile("a.go", "//go:build darwin\n\npackage a\n", GoBuildContext("ios", "arm64")).included)
        assertFalse(GoBuildConstraints.evaluateFile("a.go", "//go:build ios\n\npackage a\n", GoBuildContext("darwin", "arm64")).included)
        // GOOS=android also builds files with the _linux suffix.
        assertTrue(GoBuildConstraints.evaluateFile("sock_linux.go", "package a\n", GoBuildContext("android", "arm64")).included)
        // collectTags walks into subdirectories and reads both //go:build and +build lines,
        // _test.go files included.
        Files.createDirectories(dir.resolve("sub"))
        Files.writeString(dir.resolve("sub/x_test.go"), "//go:build integration\n\npackage a\n")
        Files.writeString(dir.resolve("y.go"), "// +build tools\n\npackage a\n")
        assertEquals(listOf("integration", "tools"), GoBuildConstraints.collectTags(dir))
    }

    @Test
    fun `G5 struct layout pads fields and suggests a tighter order`() {
        val src = """
            package a

            type Node struct{ v, w int64 }

            type S struct {
                a    bool
                b    int64
                c    bool
                *Node
                name string
            }

            type C struct {
                f bool
                z complex64
            }
        """.trimIndent()
        // wasm has 8-byte pointers, as amd64 has.
        val structs = GoStructLayout.layoutStructs(src, GoStructLayout.archPointerSize("wasm"))
        val s = structs.single { it.name == "S" }
        // a sits at 0 and pads to 8 for b; c at 16 pads to 24 for the 8-byte pointer; name at 32
        // takes 16 bytes, so the struct is 48.
        assertEquals(listOf(0, 8, 16, 24, 32), s.fields.map { it.offset })
        // An embedded pointer is named by its type without the star and sized by the arch pointer
        // size.
        assertEquals(8, s.fields.single { it.name == "Node" }.size)
        assertEquals(48, s.sizeBytes)
        // Largest first gives 16 + 8 + 8 + 1 + 1 = 34, rounded up to the 8-byte alignment as 40,
        // which leaves 8 bytes wasted in the declared order.
        assertEquals(40, s.optimalSizeBytes)
        assertEquals(8, s.wastedBytes)
        // Fields are sorted by size, largest first, and equal sizes keep their declaration order.
        assertEquals(listOf("name", "b", "Node", "a", "c"), s.suggestedOrder)
        // complex64 aligns to 4, as gc aligns it.
        assertEquals(listOf(0, 4), structs.single { it.name == "C" }.fields.map { it.offset })
        assertEquals("*Node", s.fields.single { it.name == "Node" }.type)
        // With 386's 4-byte pointers the offsets imply a 16-byte WaitGroup placed at 8 and a
        // 20-byte Time, so b lands at 44.
        val w = GoStructLayout.layoutStructs("package a\n\ntype W struct {\n\ta bool\n\twg sync.WaitGroup\n\tt time.Time\n\tb bool\n}\n",
            GoStructLayout.archPointerSize("386")).single()
        assertEquals(listOf(0, 8, 24, 44), w.fields.map { it.offset })
        // Structs declared top-down, each using the next, all resolve.
        val chain = GoStructLayout.layoutStructs("package a\n\ntype A struct{ b B }\n\ntype B struct{ c C }\n\ntype C struct{ n int }\n", 8)
        assertEquals(listOf("A 8", "B 8", "C 8"), chain.map { "${it.name} ${it.sizeBytes}" })
    }

    @Test
    fun `G6 govulncheck findings grouped by OSV with the strongest reachability`() {
        val json = """
            {"osv":{"id":"GO-2024-1","summary":"Bad parse","aliases":["CVE-2024-1"]}}
            {"finding":{"osv":"GO-2024-1","fixed_version":"v1.2.0","trace":[{"module":"example.com/m","version":"v1.1.0","package":"example.com/m/p"}]}}
            {"finding":{"osv":"GO-2024-1","fixed_version":"v1.2.0","trace":[{"module":"example.com/m","version":"v1.1.0","package":"example.com/m/p","function":"Parse","position":{"filename":"p.go","line":7}},{"module":"app","package":"app","function":"main"}]}}
            {"finding":{"osv":"GO-2024-2","trace":[{"module":"stdlib","version":"v1.19.0"}]}}
        """.trimIndent()
        // Each line is a separate JSON object: osv lines supply summaries and finding lines are
        // grouped by OSV id.
        val report = GoVulncheckParser.parse(json)
        // GO-2024-1 counts once, as reachable, because one of its findings names a function;
        // GO-2024-2 names only a module, so it is module-only.
        assertEquals(Triple(1, 0, 1), Triple(report.reachableCount, report.importedCount, report.moduleOnlyCount))
        val first = report.findings.first()
        // The found version comes from the trace's module version, and reachability is symbol
        // because a trace reached Parse.
        assertEquals(listOf("GO-2024-1", "Bad parse", "v1.1.0", "v1.2.0", "symbol"),
            listOf(first.osvId, first.summary, first.foundVersion, first.fixedVersion, first.reachability))
        // The kept trace is the one with functions, ordered from the caller main down to Parse,
        // the reverse of the JSON order.
        assertEquals(listOf("main", "Parse"), first.trace.map { it.function })
        // With no osv line, the summary falls back to the id.
        assertEquals(listOf("GO-2024-2", "GO-2024-2", "module"), report.findings[1].let { listOf(it.osvId, it.summary, it.reachability) })
    }
}
