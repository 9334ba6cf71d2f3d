package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.OracleSql
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.marker.SchemaMarker.APPLIED_AT
import org.quarevio.cypher.store.marker.SchemaMarker.ITEMS
import org.quarevio.cypher.store.marker.SchemaMarker.LABEL
import org.quarevio.cypher.store.marker.SchemaMarker.SCOPE_PROPERTY
import org.quarevio.cypher.store.marker.SchemaMarker.VERSION

/**
 * [MarkerStatements] for Oracle. The upsert is a single **`MERGE`**: `USING` a
 * `SELECT … FROM dual` subquery that resolves the newest marker node of the
 * scope (if any) via the shared [marker] predicate and [newestFirst] ordering,
 * `ON` its `nid`; `WHEN MATCHED` merges the versioned attributes into that
 * node's props with `JSON_MERGEPATCH(...)`, `WHEN NOT MATCHED` inserts a new
 * marker node.
 *
 * @see SchemaMarker
 */
@QuarevioInternalApi
class OracleMarkerStatements(private val ddl: OracleDdl) : SqlMarkerStatements() {

    private val nodes = ddl.nodes

    override val prepare: String get() = ddl.ensuring

    /**
     * The USING row always exists, since it selects FROM dual. With no marker in the scope, the
     * scalar subquery yields a NULL nid, so ON never matches and the NOT MATCHED branch inserts.
     * In the update, a null version or items becomes a JSON null in the patch, and JSON_MERGEPATCH
     * removes that key. The insert leaves such a key out via ABSENT ON NULL.
     */
    override val merge: String = """
        MERGE INTO $nodes n
        USING (SELECT (SELECT m.nid FROM $nodes m WHERE ${marker("m")} ORDER BY ${newestFirst("m")} FETCH FIRST 1 ROWS ONLY) AS nid FROM dual) found
        ON (n.nid = found.nid)
        WHEN MATCHED THEN UPDATE SET n.props = JSON_MERGEPATCH(n.props, JSON_OBJECT('$VERSION' VALUE ${'$'}$VERSION, '$ITEMS' VALUE ${'$'}$ITEMS, '$APPLIED_AT' VALUE ${'$'}now RETURNING JSON))
        WHEN NOT MATCHED THEN INSERT (labels, props)
            VALUES (${OracleSql.literal("""["$LABEL"]""")}, JSON_OBJECT(${OracleSql.literal(SCOPE_PROPERTY)} VALUE ${'$'}$SCOPE_PROPERTY, '$VERSION' VALUE ${'$'}$VERSION, '$ITEMS' VALUE ${'$'}$ITEMS, '$APPLIED_AT' VALUE ${'$'}now ABSENT ON NULL RETURNING JSON))
    """.trimIndent()

    /**
     * Ranks the scope's markers with the same ordering that merge and read use. Position 1, the
     * row those statements target, is kept and every other one is deleted.
     */
    override val deleteAllButNewest: String = """
        DELETE FROM $nodes WHERE nid IN (
            SELECT nid FROM (SELECT n.nid, ROW_NUMBER() OVER (ORDER BY ${newestFirst()}) AS position FROM $nodes n WHERE ${marker()})
            WHERE position > 1)
    """.trimIndent()

    override val delete: String = "DELETE FROM $nodes n WHERE ${marker()}"

    /**
     * RETURNING CLOB keeps a long value, such as a large inventory, from being bound by
     * JSON_VALUE's default VARCHAR2 return type. A scope with no marker yields no row.
     */
    override fun read(property: String): String =
        "SELECT JSON_VALUE(n.props, ${OracleSql.path(property)} RETURNING CLOB) " +
            "FROM $nodes n WHERE ${marker()} ORDER BY ${newestFirst()} FETCH FIRST 1 ROWS ONLY"

    /**
     * The alias is a parameter so the merge subquery can use `m` without clashing with the outer
     * `n`. The scope is bound from the `scope` parameter.
     */
    private fun marker(alias: String = "n"): String =
        "${OracleSql.hasLabel(alias, LABEL)} AND ${OracleSql.property(alias, SCOPE_PROPERTY)} = ${'$'}$SCOPE_PROPERTY"

    /**
     * A missing appliedAt sorts last. nid DESC breaks ties so the order is total, and merge, read
     * and deleteAllButNewest all pick the same row.
     */
    private fun newestFirst(alias: String = "n"): String =
        "${OracleSql.number(alias, APPLIED_AT)} DESC NULLS LAST, $alias.nid DESC"

    companion object {
        /**
         * Prefix that [storedItems] puts in front of a stored items inventory
         * and [items] strips off again on read.
         */
        const val ITEMS_MARK = "items:"
    }

    /**
     * Example: "a\nb" is stored as "items:a\nb". An empty inventory is stored as "items:", so the
     * stored value is never the empty string.
     */
    override fun storedItems(items: String): String = ITEMS_MARK + items

    /**
     * A value without the prefix is returned unchanged.
     */
    override fun items(stored: String): String = stored.removePrefix(ITEMS_MARK)
}
