package org.quarevio.cypher.host.time

/**
 * A `java.time` parse refusal, carrying the parsed text and the reason as its message.
 */
internal class JavaParseException(val parsed: String, reason: String) : IllegalArgumentException(reason)
