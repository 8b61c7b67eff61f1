package com.altatix.projectmodel.python.page

/**
 * What is known about one page. The four sections share one shape: a list of [PagePlace]s.
 * [notes] carries anything worth showing that doesn't fit the sections.
 */
data class PythonPage(
    val subject: String,
    val routes: List<PagePlace>,
    val views: List<PagePlace>,
    val templates: List<PagePlace>,
    val models: List<PagePlace>,
    val notes: List<String>,
)
