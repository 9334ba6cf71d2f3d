package org.quarevio.cypher.store.plan

/**
 * Stops the program during a replay when it needs an answer that is not recorded yet.
 */
class Suspend : Throwable()
