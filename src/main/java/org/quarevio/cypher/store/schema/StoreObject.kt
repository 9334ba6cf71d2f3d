package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi

/**
 * One logical store object parsed from a catalog row. Common fields are
 * exposed as named accessors.
 */
@QuarevioInternalApi
data class StoreObject(
    /** Object name. */
    val name: String,
    /** Type labels — see [read] for the mapping. */
    val types: List<String>,
    /** Underlying table for indexes. */
    val table: String? = null,
    /** Whether a unique index. */
    val unique: Boolean? = null,
    /** Indexed columns. */
    val columns: List<String> = emptyList(),
    /** WHERE clause for partial indexes. */
    val predicate: String? = null,
    /** Access method. */
    val method: String? = null,
    /** Original CREATE statement. */
    val statement: String? = null,
    /**
     * Operator class per indexed expression, in the same order as [columns].
     */
    val opclasses: List<String> = emptyList(),
    /** Access method as returned by the catalog. */
    val indexType: String? = null,
    /** Columns of the underlying table for indexes. */
    val tableColumns: List<String> = emptyList(),
    /** Original source text. */
    val source: String? = null,
) {
    /** True if this object is (or has been merged with) an index. */
    val isIndex: Boolean get() = types.any { it.equals("INDEX", ignoreCase = true) }

    companion object {
        /** A logical-store object kind. */
        const val INDEX = "INDEX"

        /**
         * Parses raw catalog rows into [StoreObject]s, grouped by uppercase name.
         * Rows that are not maps or have no object name are skipped.
         */
        fun read(rows: List<*>): StoreObjects {
            // Insertion order is kept, so rows sharing a name stay in input order. The first-match
            // lookups in StoreObjects depend on that order.
            val byName = LinkedHashMap<String, MutableList<StoreObject>>()
            for (raw in rows) {
                @Suppress("UNCHECKED_CAST")
                val row = raw as? Map<String, Any?> ?: continue
                // A row whose "object" is absent or not a string is dropped.
                val name = row["object"] as? String ?: continue
                val typeCode = row["type"] as? String
                // Both "I" and "i" map to INDEX. An unknown code is uppercased ("x" becomes "X"),
                // and a missing or non-string code becomes "OBJECT".
                val type = when (typeCode) {
                    "I" -> INDEX
                    "r" -> "TABLE"
                    "i" -> INDEX
                    "v" -> "VIEW"
                    "m" -> "MATERIALIZED VIEW"
                    "S" -> "SEQUENCE"
                    "f" -> "FOREIGN TABLE"
                    "p" -> "PARTITIONED TABLE"
                    "c" -> "COMPOSITE TYPE"
                    "t" -> "TOAST TABLE"
                    else -> typeCode?.uppercase() ?: "OBJECT"
                }
                val storeObject = StoreObject(
                    name = name,
                    types = listOf(type),
                    table = row["table"] as? String,
                    unique = when {
                        // Checked in order: a Boolean, then a number where any nonzero value
                        // counts as unique (1 is true, 0 is false), then a "uniqueness" string
                        // compared ignoring case. If none of these is present, the result is null.
                        row["unique"] is Boolean -> row["unique"] as Boolean
                        row["unique"] is Number -> (row["unique"] as Number).toLong() != 0L
                        row["uniqueness"] is String -> (row["uniqueness"] as String).equals("UNIQUE", ignoreCase = true)
                        else -> null
                    },
                    // Null entries are kept as null.
                    columns = (row["columns"] as? List<*>)?.map { it?.toString() } as List<String>? ?: emptyList(),
                    predicate = row["where"] as? String,
                    method = row["method"] as? String,
                    statement = row["sql"] as? String,
                    opclasses = (row["opclasses"] as? List<*>)?.map { it.toString() } ?: emptyList(),
                    indexType = row["indexType"] as? String,
                    tableColumns = (row["tableColumns"] as? List<*>)?.map { it.toString() } ?: emptyList(),
                    source = (row["source"] as? List<*>)?.joinToString("") { it?.toString() ?: "" }
                        ?: (row["source"] as? String),
                )
                // Names differing only in case, such as "orders" and "ORDERS", share one group.
                // The stored name keeps its original case.
                val key = name.uppercase()
                byName.getOrPut(key) { mutableListOf() }.add(storeObject)
            }
            return StoreObjects(byName)
        }
    }
}
