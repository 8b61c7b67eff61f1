package com.altatix.projectmodel.python.django

/**
 * A view: the dotted reference given for it, its definition when the reference resolves,
 * and an optional [templateName].
 */
data class DjangoView(
    val reference: String,
    val definition: PythonDefinition?,
    val templateName: String? = null,
)
