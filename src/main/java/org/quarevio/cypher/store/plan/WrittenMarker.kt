package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * A written marker: its version (or none) and its items, in one string.
 */
@QuarevioInternalApi
data class WrittenMarker(val version: String?, val items: String)
