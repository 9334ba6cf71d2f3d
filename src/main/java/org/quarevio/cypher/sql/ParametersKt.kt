@file:JvmName("ParametersKt")

package org.quarevio.cypher.sql

/** Replaces each `%s` with the next of [args], in order. */
fun String.formatted(vararg args: Any): String {
    var next = 0
    return "%s".toRegex().replace(this) { args[next++].toString() }
}
