package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * One pre-formatted diagnostic line with its level and logger name.
 */
@QuarevioInternalApi
data class LogLine(
    val level: LogLevel,
    val logger: String,
    val message: String,
)
