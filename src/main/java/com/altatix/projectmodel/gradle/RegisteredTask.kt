/*
 * Holds one registered task's name, optional group and description, and line.
 */
package com.altatix.projectmodel.gradle

data class RegisteredTask(val name: String, val group: String?, val description: String?, val line: Int)
