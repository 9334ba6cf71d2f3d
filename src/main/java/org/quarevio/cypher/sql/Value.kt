package org.quarevio.cypher.sql

/**
 * The semantic type of a compiled expression: how to read it (`sql`) and how to
 * interrogate it (label, properties, type). These are what a sound expression
 * type checker uses to reject ill-typed property access before any SQL runs.
 */
sealed interface Value {

    /**
     * A value with no column in the current data model - a constant, parameter,
     * or computed. [fromList] marks the `CAST(x::text AS <type>)` rendering of
     * list elements with no typed origin in the data's columns, so only those
     * inherit a hint (scalars and row entries already carry their database
     * types, where the cast is the wrong fit).
     */
    data class Json(
        val sql: String,
        val ordered: Boolean = false,
        val temporal: Temporal? = null,
        /** `x[n]` on a list-of-temporal column: the element's hint at index [n]. */
        val items: Temporal? = null,
        /** Provenance key: same identity = same underlying column = shared hints. */
        val identity: String? = null,
        /** Second-level item hint for `x[i][j]` (e.g. list of time-series). */
        val itemItems: Temporal? = null,
        /** Hints for `m['k']` entries - map columns are not vertex property columns. */
        val entries: Map<String, Temporal>? = null,
        /** Hints for the VALUES of an `itemEntries` map (`x[i]['k']` on a list of maps). */
        val itemEntries: Map<String, Temporal>? = null,
        /** A list/map whose elements/values carry temporal hints. */
        val temporals: Boolean = false,
        /** A list-of-lists value (hops on it yield lists). */
        val list: Boolean = false,
        val itemLists: Boolean = false,
        val text: Boolean = false,
        val texts: Boolean = false,
        /** A list of maps with no materialised keys (`allReduce` / cross-apply JSON agg). */
        val flat: Boolean = false,
        /** Row keys a `RowStream` stands in for (columns mapped to named outputs). */
        val rowKeys: List<String>? = null,
        val fromList: Boolean = false,
        /** typeof() knowledge on an opaque value (list element / aggregate / unknown entity snapshot). */
        val known: Known? = null,
        /** A null that is really JSON `null` in text (`x[i]` on a jsonb list). */
        val jsonNull: Boolean = false
    ) : Value

    /**
     * Statically-known dynamic types - only type families that literal
     * (non-throwing) comparison actually distinguishes: integer/float are one
     * `>` but interchangeable-as-numbers elsewhere, BOOLEAN/LIST/MAP have no
     * literal comparison form, and temporals never reach a `typeof`/`>` at all.
     */
    enum class Known(val noun: String) {
        /**
         * Each noun already includes its article ("an integer", "a text"), so it can be dropped
         * into a sentence as it stands; adding another article would double it.
         */
        INTEGER("an integer"), FLOAT("a float"), TEXT("a text"),
        /**
         * BOOLEAN reads as "a truth value" rather than "a boolean". LIST and MAP are listed here
         * for completeness, but the comment above says they have no literal comparison form.
         */
        BOOLEAN("a truth value"), LIST("a list"), MAP("a map");

        /**
         * Lives in the companion object so it can be called on the enum without an instance, as
         * Known.of(x).
         */
        companion object {
            /**
             * Maps a literal's runtime JVM value to its static type, or null when unknown. Int and
             * Long both give INTEGER, and Float and Double both give FLOAT, so a value's width is
             * not kept: of(3) and of(3L) both return INTEGER, and of(2.5f) returns FLOAT. Only
             * these scalar types are recognised. Null, Short, Byte, BigDecimal, Char and any
             * collection all fall to the else branch and yield null. That means this function
             * never returns LIST or MAP; callers that need those must set them some other way.
             */
            fun of(value: Any?): Known? = when (value) {
                is Long, is Int -> INTEGER
                is Double, is Float -> FLOAT
                is String -> TEXT
                is Boolean -> BOOLEAN
                else -> null
            }
        }
    }

    /** A boolean value - the result of a predicate or boolean operator. */
    data class Bool(val sql: String) : Value

    /**
     * A node binding. Its property access and label test need this variable's
     * own label columns, resolved here at compile time.
     */
    data class Node(
        val nid: String,                 // this node's id
        val labels: String,              // lC<n>:text[]  - graph.labels(n)
        val props: String,               // pC<n>:jsonb   - properties(n)
        val stamp: String                // srcId:dstId:id, chain-unique - id()
    ) : Value

    /**
     * A relationship (edge) binding. Its own carriers - the source, target,
     * type and properties do not depend on which way the pattern was written or
     * on whether the edge is variable length, so type(), endpoints and property
     * access read them directly.
     */
    data class Relationship(
        val eid: String,                 // chain-unique edge ordinal            - id()
        val src: String,                 // rC<n>:text                            - startNode
        val dst: String,                 // rD<n>:text                            - endNode (= sid() unaware)
        val type: String,                // rT<n>:text                            - type()
        val props: String                // rP<n>:jsonb                           - properties()
    ) : Value

    /** Expanded (collected) nodes or relationships: a collected list-of-maps
     *  whose per-element carriers ARE materialised list columns - property
     *  access indexes them straight through the generator's known element
     *  names (`properties(<alias>_props[__gen])->'name'`, trivial nid/rid),
     *  never re-querying the graph by id. */
    data class Entities(
        val ids: String,          // gather list carrier (alias_ids / alias_rids)
        val relationships: Boolean,
        val gathered: String? = null, // entity-element sub-gather alias (path paths)
        val flat: Boolean = false // flatten_gather sees only payloads (rels_gather)
    ) : Value

    /**
     * A path [Path]. It binds its own nodes and edges,
     * materialised inside the stream so it survives any later projection or
     * aggregation (collect, OPTIONAL MATCH). Functions and properties over a
     * path read those fixed carriers directly; `nodes()`/`relationships()`
     * return them as lists.
     */
    data class Path(
        val nids: String,                // pathN:text[]  - nodes(p)
        val eids: String                 // pathR:text[]  - relationships(p)
    ) : Value
}
