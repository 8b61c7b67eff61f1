package com.altatix.projectmodel.rust

import com.altatix.projectmodel.Evidence

/** A pinned Rust toolchain: its channel, components and targets, and the evidence for it. */
data class RustPin(
    /** The toolchain channel. */
    val channel: String,
    val components: List<String>,
    val targets: List<String>,
    val evidence: Evidence,
)
