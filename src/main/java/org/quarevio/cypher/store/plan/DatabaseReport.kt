package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * The outcome for one database: its owners' reports, item, failure, rethrown
 * exception and log.
 */
@QuarevioInternalApi
data class DatabaseReport(
    val database: String,
    val owners: List<OwnerReport> = emptyList(),
    val item: ItemReport? = null,
    val failure: String? = null,
    val rethrown: Rethrown? = null,
    val log: List<LogLine> = emptyList(),
)
