/*
 * Names a WSGI callable by module and attribute, optionally a factory.
 */
package com.altatix.projectmodel.python.web

data class WsgiTarget(val module: String, val name: String, val factory: Boolean = false) {
}
