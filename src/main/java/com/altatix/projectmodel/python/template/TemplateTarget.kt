package com.altatix.projectmodel.python.template

/**
 * Which of the three shapes a [TemplateRef] is.
 */
enum class TemplateTarget { TEMPLATE, URL_NAME, STATIC }
