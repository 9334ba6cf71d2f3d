package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.SqliteSql
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.marker.SchemaMarker.APPLIED_AT
import org.quarevio.cypher.store.marker.SchemaMarker.ITEMS
import org.quarevio.cypher.store.marker.SchemaMarker.LABEL
import org.quarevio.cypher.store.marker.SchemaMarker.SCOPE_PROPERTY
import org.quarevio.cypher.store.marker.SchemaMarker.VERSION

/**
 * [MarkerStatements] for SQLite. No `MERGE`, so the single statement is an
 * **`INSERT … SELECT … ON CONFLICT (nid) DO UPDATE`**:
 *
 * - the `SELECT` picks the `nid` of the newest marker node of the scope (if
 *   any) via the shared [marker] predicate + newest-first [newestFirst]
 *   ordering, feeding it to the `ON CONFLICT (nid)` upsert (`WHERE 1` keeps
 *   SQLite from parsing the `ON CONFLICT` as part of the `SELECT`);
 * - with no such node the `nid` is `NULL` and a new marker is inserted; with
 *   one, `ON CONFLICT` merges the versioned attributes into it via
 *   `json_patch`, where a JSON `null` removes (or never adds) that key.
 *
 * The inventory it stores is the shared newline-delimited `items` string.
 *
 * @see SchemaMarker
 */
@QuarevioInternalApi
class SqliteMarkerStatements(private val ddl: SqliteDdl) : SqlMarkerStatements() {

    private val nodes = ddl.nodes

    override val prepare: String get() = ddl.ddl.first()

    /**
     * With no marker, the first column is NULL and the row is inserted as a new node.
     * json_patch('{}', …) drops null members, so a null version or items is never stored as a JSON
     * null. The scope is cast to TEXT to match the marker predicate's comparison.
     */
    override val merge: String = """
        INSERT INTO $nodes (nid, labels, props)
        SELECT (SELECT m.nid FROM $nodes m WHERE ${marker("m")} ORDER BY ${newestFirst("m")} LIMIT 1),
               ${SqliteSql.labelArray(LABEL)},
               json_patch('{}', json_object(${SqliteSql.literal(SCOPE_PROPERTY)}, CAST(${'$'}$SCOPE_PROPERTY AS TEXT), '$VERSION', ${'$'}$VERSION, '$ITEMS', ${'$'}$ITEMS, '$APPLIED_AT', ${'$'}now))
        WHERE 1
        ON CONFLICT (nid) DO UPDATE SET props = json_patch(props, json_object('$VERSION', ${'$'}$VERSION, '$ITEMS', ${'$'}$ITEMS, '$APPLIED_AT', ${'$'}now))
    """.trimIndent()

    /** Deletes every marker of the scope except the newest one. */
    override val deleteAllButNewest: String = """
        DELETE FROM $nodes WHERE nid IN (
            SELECT nid FROM (SELECT n.nid, row_number() OVER (ORDER BY ${newestFirst()}) AS position FROM $nodes n WHERE ${marker()}) ranked
            WHERE position > 1)
    """.trimIndent()

    /**
     * marker() refers to alias `n`. The DELETE target has none, so the predicate is applied inside
     * an aliased subquery over nid.
     */
    override val delete: String = "DELETE FROM $nodes WHERE nid IN (SELECT n.nid FROM $nodes n WHERE ${marker()})"

    /**
     * Takes no scope parameter: it lists every distinct scope that has at least one marker node.
     */
    override val scopes: String =
        "SELECT DISTINCT ${SqliteSql.property("n", SCOPE_PROPERTY)} FROM $nodes n WHERE ${SqliteSql.hasLabel("n", LABEL)}"

    /**
     * Reads from the same newest marker that merge patches. A scope without a marker returns no
     * row.
     */
    override fun read(property: String): String =
        "SELECT ${SqliteSql.property("n", property)} FROM $nodes n WHERE ${marker()} " +
            "ORDER BY ${newestFirst()} LIMIT 1"

    /**
     * Scope is compared as TEXT on both sides, matching the CAST used when merge inserts it.
     */
    private fun marker(alias: String = "n"): String =
        "${SqliteSql.hasLabel(alias, LABEL)} AND ${SqliteSql.property(alias, SCOPE_PROPERTY)} = CAST(${'$'}$SCOPE_PROPERTY AS TEXT)"

    /**
     * A missing appliedAt sorts last, and nid DESC breaks ties. Merge, read and deleteAllButNewest
     * therefore agree on a single newest row.
     */
    private fun newestFirst(alias: String = "n"): String =
        "${SqliteSql.number(alias, APPLIED_AT)} DESC NULLS LAST, $alias.nid DESC"
}
