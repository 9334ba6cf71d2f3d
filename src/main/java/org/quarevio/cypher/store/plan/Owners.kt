package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi

/**
 * Owner-scoping for lifecycle calls.
 *
 * [All] matches every owner; [One] matches a single owner name.
 */
@QuarevioInternalApi
public sealed interface Owners {
    public data object All : Owners
    /**
     * A null name matches only a null owner; names are compared by exact string equality.
     */
    public data class One(val name: String?) : Owners

    /** Returns true if [name] is within scope for this spec. */
    public fun includes(name: String?): Boolean = when (this) {
        is All -> true
        is One -> name == this.name
    }
}
