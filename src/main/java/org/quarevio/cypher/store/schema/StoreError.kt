package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi

/** A store failure, as the list of its causes. */
@QuarevioInternalApi
data class StoreError(val causes: List<Cause>) {
    /**
     * Lets callers pass causes without building a list.
     */
    constructor(vararg causes: Cause) : this(causes.toList())

    /**
     * Causes without a message are skipped; with none, this is empty.
     */
    val messages: String get() = causes.mapNotNull { it.message }.joinToString(" | ")
}
