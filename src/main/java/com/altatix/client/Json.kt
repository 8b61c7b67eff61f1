package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/**
 * The shared JSON mapper. The Kotlin module lets it read Kotlin data classes through their
 * constructors.
 */
object Json {
    val mapper: JsonMapper = JsonMapper.builder()
        .addModule(KotlinModule.Builder().build())
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
