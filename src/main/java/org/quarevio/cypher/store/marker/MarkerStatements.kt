package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.OracleDdl
import org.quarevio.cypher.store.ddl.PostgresDdl
import org.quarevio.cypher.store.ddl.SqliteDdl
import org.quarevio.cypher.store.ddl.StoreDdl

/**
 * The schema-marker row layout for one backend. Statements bind `$scope`, and the upsert also
 * `$version` and `$items`.
 */
@QuarevioInternalApi
interface MarkerStatements {

    /** Statement to run once per session before any marker operation, or null when none is needed. */
    val prepare: String?

    /** Fetch one property of the newest marker row for a bound `$scope`. */
    fun read(property: String): String

    /** Upsert a marker row for a bound `$scope` with `$version`/`$items`. */
    val merge: String

    /**
     * The upsert's bind map: `scope`, `version` and the stored form of `items`. The default does not
     * bind [appliedAt].
     */
    fun mergeParameters(scope: String, version: String?, items: String, appliedAt: Long): Map<String, Any?> =
        mapOf("scope" to scope, "version" to version, "items" to storedItems(items))

    /** Delete every marker row for a bound `$scope` but the newest. */
    val deleteAllButNewest: String

    /** Delete the marker for a bound `$scope`. */
    val delete: String

    /** Query returning the `scope` of every marker row, or null when the layout has none. */
    val scopes: String? get() = null

    /** Transform the marker `items` text before it is bound for storage; default passes through. */
    fun storedItems(items: String): String = items

    /** Transform a stored `items` text back to canonical form; the inverse of [storedItems], default passing through. */
    fun items(stored: String): String = stored

    /** Parse a stored `items` string into a [MarkerInventory] via the layout's [items] decoding. */
    fun inventory(stored: String?): MarkerInventory? = stored?.let { MarkerInventory.parse(items(it)) }

    /**
     * DISTINCT in SCOPES_CYPHER is needed because one scope can hold several marker rows until
     * deleteAllButNewest prunes them. In of(), every StoreDdl other than the Postgres, Oracle and
     * SQLite ones falls back to the Cypher layout, so a backend missing from the when silently
     * gets Cypher marker statements.
     */
    companion object {
        /** Enumerates scopes from the Cypher marker layout. */
        const val SCOPES_CYPHER = "MATCH (m:`_QuarevioSchema`) RETURN DISTINCT m.scope"

        /** The marker layout matching a backend's DDL. */
        fun of(ddl: StoreDdl): MarkerStatements = when (ddl) {
            is PostgresDdl -> PostgresMarkerStatements(ddl)
            is OracleDdl -> OracleMarkerStatements(ddl)
            is SqliteDdl -> SqliteMarkerStatements(ddl)
            else -> CypherMarkerStatements
        }
    }
}
