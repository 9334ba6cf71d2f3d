/*
 * Severity attached to each LogLine; ordinals run INFO, WARN, ERROR.
 */
package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

@QuarevioInternalApi
enum class LogLevel { INFO, WARN, ERROR }
