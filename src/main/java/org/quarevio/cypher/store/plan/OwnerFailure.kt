package org.quarevio.cypher.store.plan

/**
 * Stops one owner's reconciliation with the [message] its report carries; the other owners are still applied.
 */
internal class OwnerFailure(message: String) : Exception(message)
