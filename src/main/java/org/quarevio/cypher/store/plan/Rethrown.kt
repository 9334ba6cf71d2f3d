package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.schema.StoreError

/**
 * A recorded failure of an action, with the round it was recorded in.
 */
@QuarevioInternalApi
data class Rethrown(
    /**
     * The action that failed.
     */
    val action: PlanAction,
    /**
     * The error it failed with.
     */
    val error: StoreError,
    /**
     * The round holding that outcome.
     */
    val round: Int,
)
