package org.quarevio.cypher.store.plan

/**
 * Refuses a request whose declarations do not hold, with the [message] that tells why.
 */
internal class PlanRefusal(message: String) : Exception(message)
