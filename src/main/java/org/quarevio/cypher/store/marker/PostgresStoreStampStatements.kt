package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.PostgresSql
import org.quarevio.cypher.store.ddl.PostgresDdl

/**
 * [StoreStampStatements] for Postgres. The first-claim insert is one
 * statement: `INSERT … SELECT … WHERE NOT EXISTS (…)`, so a stamp whose
 * `key` is already stored inserts zero rows.
 */
@QuarevioInternalApi
class PostgresStoreStampStatements(private val ddl: PostgresDdl) : StoreStampStatements {

    private val stored = PostgresSql.hasLabel("n", "QuarevioStore")

    override val prepare: String get() = ddl.ensuring

    /**
     * No FROM clause is needed for the single candidate row. Every value, including assignedAt, is
     * cast to text and stored as a JSON string. NOT EXISTS makes an existing key insert zero rows.
     */
    override val assignIfAbsent: String = """
        INSERT INTO ${ddl.nodes} (labels, props)
        SELECT ${PostgresSql.labelArray("QuarevioStore")},
               jsonb_build_object(${PostgresSql.literal("key")}, CAST(${'$'}key AS text), 'storeId', CAST(${'$'}storeId AS text), 'assignedAt', CAST(${'$'}assignedAt AS text), 'engine', CAST(${'$'}engine AS text))
        WHERE NOT EXISTS (SELECT 1 FROM ${ddl.nodes} n WHERE $stored AND ${PostgresSql.property("n", "key")} = CAST(${'$'}key AS text))
    """.trimIndent()

    /**
     * One JSON object `{"id":…,"assignedAt":…}` per stamp, oldest first,
     * ordered by `(assignedAt, storeId)`.
     */
    override val readStamps: String = """
        SELECT jsonb_build_object('id', ${PostgresSql.property("n", "storeId")}, 'assignedAt', ${PostgresSql.property("n", "assignedAt")})
        FROM ${ddl.nodes} n WHERE $stored
        ORDER BY ${PostgresSql.property("n", "assignedAt")}, ${PostgresSql.property("n", "storeId")}
    """.trimIndent()
}
