package com.altatix.projectmodel.go

import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Parses the concatenated JSON stream emitted by govulncheck's JSON
 * output, where each top-level object is keyed by its kind.
 *
 * Only `osv` (metadata: id, summary, aliases) and `finding` (the
 * per-OSV hit and its trace) are used. Multiple findings for the same
 * OSV ID collapse into the strongest reachability tier present
 * (`symbol > package > module`), and a module version is taken from
 * the first trace frame that carries one.
 */
object GoVulncheckParser {

    private val mapper = JsonMapper.builder().build()

    fun parse(input: String): GoVulnReport {
        if (input.isBlank()) return GoVulnReport(0, 0, 0, emptyList())

        // First pass: collect OSV metadata keyed by ID (a later entry
        // for the same ID replaces an earlier one) and the finding nodes.
        val osvMetas = LinkedHashMap<String, OsvMeta>()
        val findingNodes = ArrayList<JsonNode>()

        // Malformed input stops reading; whatever was read before is kept.
        runCatching {
            for (tree in mapper.readerFor(JsonNode::class.java).readValues<JsonNode>(input)) {
                if (tree.get("osv")?.isObject == true) {
                    val node = tree["osv"]
                    val id = node.get("id")?.asString()?.trim().orEmpty()
                    if (id.isNotEmpty()) {
                        val summary = node.get("summary")?.asString()?.trim().orEmpty()
                            .ifEmpty { node.get("details")?.asString()?.lineSequence()?.firstOrNull()?.trim().orEmpty() }
                        val aliases = node.get("aliases")?.takeIf { it.isArray }?.mapNotNull {
                            it.asString()?.trim()?.takeIf(String::isNotEmpty)
                        } ?: emptyList()
                        // Summary falls back from `summary` to the first line of `details`, then
                        // to the ID, so it is never empty.
                        osvMetas[id] = OsvMeta(summary.ifEmpty { id }, aliases)
                    }
                }
                if (tree.get("finding")?.isObject == true) {
                    findingNodes.add(tree["finding"])
                }
            }
        }

        // Group findings by OSV; pick the strongest reachability tier
        // and the first non-empty module version.
        val bestByOsv = LinkedHashMap<String, GoVulnFinding>()

        for (finding in findingNodes) {
            val osvId = finding.get("osv")?.asString()?.trim().orEmpty()
            if (osvId.isEmpty()) continue
            val fixed = finding.get("fixed_version")?.asString()?.trim()?.takeIf(String::isNotEmpty)
            val traceNodes = finding.get("trace")?.takeIf { it.isArray }?.toList() ?: emptyList()

            val trace = traceNodes.map { t ->
                val position = t.get("position")
                GoVulnTraceFrame(
                    module = t.get("module")?.asString()?.trim().orEmpty(),
                    pkg = t.get("package")?.asString()?.trim().orEmpty(),
                    function = t.get("function")?.asString()?.trim().orEmpty(),
                    file = position?.get("filename")?.asString()?.trim()?.takeIf(String::isNotEmpty),
                    line = position?.get("line")?.asInt()?.takeIf { it > 0 },
                )
            }

            // Headline frame: the first one with a non-blank version,
            // otherwise the first frame.
            val headline = traceNodes.firstOrNull { t ->
                !t.get("version")?.asString().isNullOrBlank()
            } ?: traceNodes.firstOrNull()
            val headlineModule = headline?.get("module")?.asString()?.trim().orEmpty()

            val headlineVersion = headline?.get("version")?.asString()?.trim()?.takeIf(String::isNotEmpty)

            // A single frame with a function makes the whole finding `symbol`, even if other
            // frames lack one.
            val reachability = when {
                trace.any { it.function.isNotEmpty() } -> "symbol"
                trace.any { it.pkg.isNotEmpty() } -> "package"
                else -> "module"
            }
            val meta = osvMetas[osvId]
            // Metadata is looked up only after the whole stream is read, so an `osv` object may
            // appear before or after its findings. With no metadata, the ID doubles as summary and
            // aliases stay empty.
            val merged = GoVulnFinding(
                osvId = osvId,
                summary = meta?.summary ?: osvId,
                aliases = meta?.aliases ?: emptyList(),
                module = headlineModule,
                foundVersion = headlineVersion,
                fixedVersion = fixed,
                reachability = reachability,
                trace = trace.reversed(),
            )
            val existing = bestByOsv[osvId]
            // A lower rank is stronger. On an equal tier with an equal trace length, the finding
            // seen first is kept.
            if (existing == null ||
                reachabilityRank(merged.reachability) < reachabilityRank(existing.reachability) ||
                // Same tier but the new one has more context – keep it.
                (merged.reachability == existing.reachability && merged.trace.size > existing.trace.size)
            ) {
                bestByOsv[osvId] = merged
            }
        }

        // Sort: reachability tier, then OSV id ASC for stable output.
        val findings = bestByOsv.values
            .sortedWith(compareBy<GoVulnFinding> { reachabilityRank(it.reachability) }.thenBy { it.osvId })

        // Every finding has one of these three tiers, so the three counts always add up to
        // `findings.size`.
        val symbolCount = findings.count { it.reachability == "symbol" }
        val packageCount = findings.count { it.reachability == "package" }
        val moduleOnly = findings.count { it.reachability == "module" }
        return GoVulnReport(symbolCount, packageCount, moduleOnly, findings)
    }

    /**
     * Any unknown tier ranks with `module`, as weakest.
     */
    private fun reachabilityRank(level: String): Int = when (level) {
        "symbol" -> 0
        "package" -> 1
        else -> 2
    }

    private data class OsvMeta(val summary: String, val aliases: List<String>)
}
