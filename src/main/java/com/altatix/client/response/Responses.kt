package com.altatix.client.response

import com.altatix.client.request.RunConfigurationRequest

/**
 * The outcome of one check: its [state] (ready, mismatched, missing), how much it [impact]s the
 * project (blocks, weakens), the [file] and [line] that say so, and a [fix] when one is known.
 */
data class CheckResponse(
    val key: String,
    val label: String,
    val state: String,
    val impact: String,
    val message: String,
    val file: String? = null,
    val line: Int? = null,
    val fix: FixResponse? = null,
)

/**
 * A proposed fix titled by [key]: a [command] to run through [config], or a settings [section] to open.
 */
data class FixResponse(
    val key: String,
    val command: String? = null,
    val config: RunConfigurationRequest? = null,
    val section: String? = null,
)

/** What a project needs from the machine: its [facets], the install [choice] and the [checks] run. */
data class EnvironmentResponse(
    val projectId: String,
    val facets: List<FacetResponse>,
    val choice: ChoiceResponse,
    val checks: List<CheckResponse>,
)

/**
 * One thing the project uses: the [version] found against the one [required], where it is said
 * ([sourceFile], [sourceLine]) and [via] what it was found.
 */
data class FacetResponse(
    val id: String,
    val label: String,
    val version: String?,
    val required: String? = null,
    val state: String,
    val sourceFile: String? = null,
    val sourceLine: Int? = null,
    val via: String? = null,
)

/** The installs of one [tool], ranked, with the [pinned] and [preferred] homes and a [pin] offer. */
data class ChoiceResponse(
    val tool: String,
    val label: String,
    val candidates: List<InstallResponse>,
    val pinned: String?,
    val preferred: String?,
    val reason: String?,
    val pin: PinOfferResponse? = null,
)

/** One install found on the machine and whether it [fits] what the project asks for. */
data class InstallResponse(
    val home: String,
    val version: String?,
    val source: String,
    val fits: Boolean,
    val vendor: String?,
    val why: String?,
)

/** An offer to write the [wanted] version into [file], which now holds [pinned]. */
data class PinOfferResponse(
    val file: String,
    val wanted: String,
    val pinned: String?,
)

/**
 * One language level: its [current] value and [currentLabel], where it is set ([sourceFile],
 * [line]), the [target] file a new value is written to, the [options] and a [note].
 */
data class LevelResponse(
    val key: String,
    val label: String,
    val current: String?,
    val currentLabel: String,
    val sourceFile: String?,
    val line: Int?,
    val target: String?,
    val options: List<LevelOptionResponse>,
    val note: String? = null,
)

/** One value a level can take; [supported] is null when nothing could be asked. */
data class LevelOptionResponse(
    val value: String,
    val label: String,
    val supported: Boolean?,
    val description: String?,
)
