package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.ddl.StoreDdl

/**
 * The statements that maintain and query the stores a database has been
 * mapped to - the engine-specific half of [StoreStamp].
 */
@QuarevioInternalApi
interface StoreStampStatements {

    /** One-time setup; null where there is none. */
    val prepare: String?

    /** Insert this engine's one stamp record unless one exists. Parameters: the [StoreStamp] assign parameters. */
    val assignIfAbsent: String

    /** Reads every stamp record as a JSON object of its id and assignedAt. */
    val readStamps: String

    /** Picks the statements for a backend; Cypher backends share [CypherStoreStampStatements]. */
    companion object {
        /**
         * Only Postgres, Oracle and SQLite get their own statements. Every other backend,
         * including Memgraph, Neo4j and FalkorDB, gets the shared Cypher ones. Unlike engine(),
         * this never throws for an unknown backend.
         */
        fun of(ddl: StoreDdl): StoreStampStatements = when (ddl) {
            is PostgresDdl -> PostgresStoreStampStatements(ddl)
            is OracleDdl -> OracleStoreStampStatements(ddl)
            is SqliteDdl -> SqliteStoreStampStatements(ddl)
            else -> CypherStoreStampStatements
        }
    }
}
