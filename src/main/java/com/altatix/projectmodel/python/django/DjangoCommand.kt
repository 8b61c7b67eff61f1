package com.altatix.projectmodel.python.django

/**
 * A `manage.py` command found in an app: its [name], the [app] it belongs to,
 * and where it is defined.
 */
data class DjangoCommand(val name: String, val app: String, val file: String, val line: Int)
