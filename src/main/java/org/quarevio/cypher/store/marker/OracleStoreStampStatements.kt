package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.OracleSql
import org.quarevio.cypher.store.ddl.OracleDdl

/**
 * [StoreStampStatements] for Oracle. The first-claim insert is one
 * statement: `INSERT … SELECT … FROM dual WHERE NOT EXISTS (…)`, so a stamp
 * whose `key` is already stored inserts zero rows.
 */
@QuarevioInternalApi
class OracleStoreStampStatements(private val ddl: OracleDdl) : StoreStampStatements {

    /**
     * Stamp rows are recognised only by the QuarevioStore label. Marker nodes share the table but
     * never match.
     */
    private val stored = OracleSql.hasLabel("n", "QuarevioStore")

    override val prepare: String get() = ddl.ensuring

    /**
     * FROM dual supplies exactly one candidate row. NOT EXISTS on the same label and key reduces
     * it to zero when the key is already stored, so a repeated call is a no-op.
     */
    override val assignIfAbsent: String = """
        INSERT INTO ${ddl.nodes} (labels, props)
        SELECT ${OracleSql.literal("""["QuarevioStore"]""")}, JSON_OBJECT(${OracleSql.literal("key")} VALUE ${'$'}key, 'storeId' VALUE ${'$'}storeId, 'assignedAt' VALUE ${'$'}assignedAt, 'engine' VALUE ${'$'}engine)
        FROM dual
        WHERE NOT EXISTS (SELECT 1 FROM ${ddl.nodes} n WHERE $stored AND ${OracleSql.property("n", "key")} = ${'$'}key)
    """.trimIndent()

    /**
     * One JSON object `{"id":…,"assignedAt":…}` per stamp, oldest first,
     * ordered by `(assignedAt, storeId)`.
     */
    override val readStamps: String = """
        SELECT JSON_OBJECT('id' VALUE ${OracleSql.property("n", "storeId")}, 'assignedAt' VALUE ${OracleSql.property("n", "assignedAt")} RETURNING JSON)
        FROM ${ddl.nodes} n WHERE $stored
        ORDER BY ${OracleSql.property("n", "assignedAt")}, ${OracleSql.property("n", "storeId")}
    """.trimIndent()
}
