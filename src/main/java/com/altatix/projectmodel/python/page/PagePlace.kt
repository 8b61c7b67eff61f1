package com.altatix.projectmodel.python.page

/**
 * One place on a page (a route, a view, a template, or a model) with its file and line when known.
 * [detail] is optional extra context.
 */
data class PagePlace(val label: String, val file: String?, val line: Int?, val detail: String? = null)
