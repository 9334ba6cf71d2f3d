package org.quarevio.cypher.store

/** Orders map entries by their string key. */
class MapEntryKeyComparator<T> : Comparator<T> {
    /**
     * Both arguments must be map entries with a String or null key, or the casts throw; a null key
     * sorts before any string.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as Map.Entry<*, *>).key as String?, (b as Map.Entry<*, *>).key as String?)
}
