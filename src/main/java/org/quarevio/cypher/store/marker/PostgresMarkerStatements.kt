package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.PostgresSql
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.marker.SchemaMarker.APPLIED_AT
import org.quarevio.cypher.store.marker.SchemaMarker.ITEMS
import org.quarevio.cypher.store.marker.SchemaMarker.LABEL
import org.quarevio.cypher.store.marker.SchemaMarker.SCOPE_PROPERTY
import org.quarevio.cypher.store.marker.SchemaMarker.VERSION

/**
 * [MarkerStatements] for Postgres. The upsert is a single
 * **data-modifying CTE**:
 *
 * - `found` selects the newest marker node of the scope (if any) per the
 *   shared [marker] predicate, ordered newest-first ([newestFirst]);
 * - `written` `UPDATE`s that node's props with the versioned attributes
 *   (`||` merge);
 * - the outer `INSERT` runs **only when `found` is empty** (`NOT EXISTS`) and
 *   inserts a new marker node.
 *
 * @see SchemaMarker
 */
@QuarevioInternalApi
class PostgresMarkerStatements(private val ddl: PostgresDdl) : SqlMarkerStatements() {

    private val nodes = ddl.nodes

    override val prepare: String get() = ddl.ensuring

    // `jsonb_strip_nulls` drops every null-valued key, so a null version or
    // items leaves that key out of the stored props instead of storing a JSON null.
    override val merge: String = """
        WITH found AS (SELECT m.nid FROM $nodes m WHERE ${marker("m")} ORDER BY ${newestFirst("m")} LIMIT 1),
        written AS (
            UPDATE $nodes n
            SET props = jsonb_strip_nulls(n.props || jsonb_build_object('$VERSION', CAST(${'$'}$VERSION AS text), '$ITEMS', CAST(${'$'}$ITEMS AS text), '$APPLIED_AT', CAST(${'$'}now AS bigint)))
            FROM found WHERE n.nid = found.nid
            RETURNING n.nid)
        INSERT INTO $nodes (labels, props)
        SELECT ${PostgresSql.labelArray(LABEL)},
               jsonb_strip_nulls(jsonb_build_object(${PostgresSql.literal(SCOPE_PROPERTY)}, CAST(${'$'}$SCOPE_PROPERTY AS text), '$VERSION', CAST(${'$'}$VERSION AS text), '$ITEMS', CAST(${'$'}$ITEMS AS text), '$APPLIED_AT', CAST(${'$'}now AS bigint)))
        WHERE NOT EXISTS (SELECT 1 FROM found)
    """.trimIndent()

    /**
     * Same ranking as merge and read. The newest marker of the scope, position 1, survives and all
     * older duplicates are deleted.
     */
    override val deleteAllButNewest: String = """
        DELETE FROM $nodes WHERE nid IN (
            SELECT nid FROM (SELECT n.nid, row_number() OVER (ORDER BY ${newestFirst()}) AS position FROM $nodes n WHERE ${marker()}) ranked
            WHERE position > 1)
    """.trimIndent()

    override val delete: String = "DELETE FROM $nodes n WHERE ${marker()}"

    /**
     * Reads from the same newest marker that merge updates. A scope without a marker returns no
     * row.
     */
    override fun read(property: String): String =
        "SELECT ${PostgresSql.property("n", property)} FROM $nodes n WHERE ${marker()} ORDER BY ${newestFirst()} LIMIT 1"

    /**
     * The scope parameter is cast to text so the comparison is text-to-text. The alias parameter
     * lets merge's `found` CTE use `m`.
     */
    private fun marker(alias: String = "n"): String =
        "${PostgresSql.hasLabel(alias, LABEL)} AND ${PostgresSql.property(alias, SCOPE_PROPERTY)} = CAST(${'$'}$SCOPE_PROPERTY AS text)"

    /**
     * A missing appliedAt sorts last, and nid DESC breaks ties. This gives one deterministic
     * "newest" row across merge, read and deleteAllButNewest.
     */
    private fun newestFirst(alias: String = "n"): String =
        "${PostgresSql.number(alias, APPLIED_AT)} DESC NULLS LAST, $alias.nid DESC"
}
