package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.SqliteSql
import org.quarevio.cypher.store.ddl.SqliteDdl

/**
 * [StoreStampStatements] for SQLite. The identity anchor is a `QuarevioStore`
 * row in the store's nodes table, its properties held as a JSON object.
 */
@QuarevioInternalApi
class SqliteStoreStampStatements(private val ddl: SqliteDdl) : StoreStampStatements {

    /** The predicate that picks the stamp rows out of the nodes table. */
    private val stored = SqliteSql.hasLabel("n", StoreStamp.LABEL)

    /** The first statement of the store's DDL. */
    override val prepare: String get() = ddl.ddl.first()

    /**
     * The NOT EXISTS guard makes this a no-op once a stamp row with the same key exists, so reruns
     * add nothing. Every value is cast to TEXT, so the stored key is text and compares equal to
     * the text key passed in.
     */
    override val assignIfAbsent = """
        INSERT INTO ${ddl.nodes} (labels, props)
        SELECT ${SqliteSql.labelArray(StoreStamp.LABEL)},
               json_object(${SqliteSql.literal(StoreStamp.KEY_PROPERTY)}, CAST(${"$"}key AS TEXT), 'storeId', CAST(${"$"}storeId AS TEXT), 'assignedAt', CAST(${"$"}assignedAt AS TEXT), 'engine', CAST(${"$"}engine AS TEXT))
        WHERE NOT EXISTS (SELECT 1 FROM ${ddl.nodes} n WHERE $stored AND ${SqliteSql.property("n", StoreStamp.KEY_PROPERTY)} = CAST(${"$"}key AS TEXT))
    """.trimIndent()

    /**
     * Rows come back sorted by assignedAt and then storeId, so ties on assignedAt still give a
     * fixed order. Both are compared as text.
     */
    override val readStamps = """
        /* quarevio:json */
        SELECT json_object('id', ${SqliteSql.property("n", "storeId")}, 'assignedAt', ${SqliteSql.property("n", "assignedAt")})
        FROM ${ddl.nodes} n WHERE $stored
        ORDER BY ${SqliteSql.property("n", "assignedAt")}, ${SqliteSql.property("n", "storeId")}
    """.trimIndent()

}
