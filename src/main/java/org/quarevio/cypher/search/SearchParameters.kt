package org.quarevio.cypher.search

/** The parameters a search binds, each under a fresh numbered name starting with [PREFIX]. */
class SearchParameters {
    private val bindings = linkedMapOf<String, Any?>()

    fun bound(value: Any?): String {
        // Names count up from 1 in binding order. A repeated value gets a new name each time.
        val name = "$PREFIX${bindings.size + 1}"
        bindings[name] = value
        return "\$$name"
    }

    /**
     * This is the live insertion-ordered map, so later bindings show through it.
     */
    fun bindings(): Map<String, Any?> = bindings

    companion object {
        /** The prefix shared by every parameter a search binds. */
        const val PREFIX = "_cy_ft"
    }
}
