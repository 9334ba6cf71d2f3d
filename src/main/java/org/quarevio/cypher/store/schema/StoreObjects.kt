package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi

/**
 * Store objects grouped by uppercase name for fast lookup.
 */
@QuarevioInternalApi
class StoreObjects(
    private val byName: Map<String, List<StoreObject>>,
) {
    /** The object with this name, with the types of all same-named rows merged into one record. */
    operator fun get(name: String): StoreObject? {
        val candidates = byName[name.uppercase()] ?: return null
        // Prefer the index variant when both a table and an index share the name.
        val indexVersion = candidates.firstOrNull { it.isIndex }
        // Lists built by read always hold at least one row, so first() has one to return.
        val base = indexVersion ?: candidates.first()
        // Merge: if multiple rows share a name, unify types.
        val mergedTypes = candidates.flatMap { it.types }.distinct()
        // Only types are merged; every other field comes from base. For a table row followed by an
        // index row, types become [TABLE, INDEX].
        return base.copy(types = mergedTypes)
    }

    /** The first object with this name and this type (e.g. "INDEX"). */
    fun of(name: String, type: String): StoreObject? =
        byName[name.uppercase()]?.firstOrNull { o -> o.types.any { it.equals(type, ignoreCase = true) } }
}
