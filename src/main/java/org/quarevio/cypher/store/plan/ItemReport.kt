package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.EnsureResult

/**
 * Per-item result row: the ensure [result] and/or whether the item
 * was [dropped]; either may be absent.
 */
@QuarevioInternalApi
data class ItemReport(
    val result: EnsureResult? = null,
    val dropped: Boolean? = null,
)
