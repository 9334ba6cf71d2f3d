package org.quarevio.cypher.store.plan

import org.quarevio.cypher.store.schema.StoreError

/**
 * A failure carrying the raw [error] of the store, together with the [action] and the [round] it
 * occurred in. The exception message is the error's messages.
 */
class RawFailure(val error: StoreError, val action: PlanAction, val round: Int) : Exception(error.messages)
