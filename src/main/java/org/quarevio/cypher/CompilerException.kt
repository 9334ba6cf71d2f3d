package org.quarevio.cypher

/**
 * Root exception for the cypher compiler.
 *
 * The message falls back to the root cause's message, and then to a generic
 * one, when none is given.
 */
open class CompilerException(
    message: String? = null,
    val rootCause: Throwable? = null,
    val detail: String? = null,
) : RuntimeException(message ?: rootCause?.message ?: "An unknown error occurred", rootCause)
