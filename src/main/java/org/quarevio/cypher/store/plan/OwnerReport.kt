package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * Per-owner reconciliation report.
 *
 * Each list defaults to empty and each optional part to null when the
 * corresponding phase did not contribute anything for this owner.
 */
@QuarevioInternalApi
public data class OwnerReport(
    val owner: String?,
    val results: List<ItemOutcome> = emptyList(),
    val unbuilt: List<UnbuiltIndex> = emptyList(),
    val orphans: List<String> = emptyList(),
    val marker: WrittenMarker? = null,
    /**
     * Set when this owner could not be reconciled; null on clean runs.
     */
    val failure: String? = null,
    /**
     * Present (non-null) when this owner was torn down.
     */
    val removed: Removal? = null,
)
