package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/** One round's worth of recorded applier results. */
@QuarevioInternalApi
data class PlanRound(
    val now: Long,
    val actions: List<PlanAction>,
    val outcomes: List<PlanOutcome> = emptyList(),
)
