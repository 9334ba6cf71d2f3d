package org.quarevio.cypher.store.plan

/** Orders strings, a null one as empty. */
class NullAsEmptyOrder : Comparator<String?> {
    /**
     * A null string and the empty string compare as equal, so neither sorts first.
     */
    override fun compare(a: String?, b: String?) = compareValues(a ?: "", b ?: "")
}
