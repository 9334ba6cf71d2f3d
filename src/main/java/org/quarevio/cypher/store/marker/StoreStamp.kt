package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.FalkorDbDdl
import org.quarevio.cypher.store.ddl.MemgraphDdl
import org.quarevio.cypher.store.ddl.Neo4jDdl
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.ddl.StoreDdl
import org.quarevio.schema.UniquenessConstraintSpec

/**
 * The marker vocabulary shared by the statements that maintain and query the
 * stores a database has been mapped to.
 */
@QuarevioInternalApi
object StoreStamp {

    /** The label that marks a store-stamp record. */
    const val LABEL: String = "QuarevioStore"

    /** The property name the stamp's identity anchor is keyed on. */
    const val KEY_PROPERTY: String = "key"

    /** The key every stamp insert carries. */
    const val KEY: String = "singleton"

    /** The uniqueness constraint on the `QuarevioStore` anchor's [KEY_PROPERTY]. */
    val CONSTRAINT = UniquenessConstraintSpec(LABEL, KEY_PROPERTY)

    /**
     * Parameters for [StoreStampStatements.assignIfAbsent]. [engine] is the
     * backend name, as given by [engine].
     */
    fun assignParameters(storeId: String, assignedAt: String, engine: String): Map<String, Any> =
        mapOf(
            KEY_PROPERTY to KEY, "storeId" to storeId,
            "assignedAt" to assignedAt, "engine" to engine,
        )

    /** The canonical name of [ddl]'s backend, stamped onto the record. */
    fun engine(ddl: StoreDdl): String = when (ddl) {
        is PostgresDdl -> "POSTGRES"
        is OracleDdl -> "ORACLE"
        is SqliteDdl -> "SQLITE"
        is MemgraphDdl -> "MEMGRAPH"
        // Neo4jDdl and FalkorDbDdl are matched by equality rather than by type, so only those
        // exact instances get these names.
        Neo4jDdl -> "NEO4J"
        FalkorDbDdl -> "FALKORDB"
        else -> throw IllegalArgumentException("No engine name for ${ddl.engine}: its library names it.")
    }
}
