package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.schema.StoreError

/**
 * What the caller's runner reports back to a [SchemaPlanner] for a yielded [PlanAction].
 *
 * [Ran] means the action was issued — and under `logOnly` a write was deliberately printed
 * rather than executed.
 */
@QuarevioInternalApi
sealed interface PlanOutcome {
    /**
     * Answer to Query and ReadLowerCopies.
     */
    data class Rows(val rows: List<Any?>) : PlanOutcome
    data object Ran : PlanOutcome
    /**
     * Fatal only: an Execute error, or an AwaitIndex timeout or FAILED index.
     */
    data class Failed(val error: StoreError) : PlanOutcome
}
