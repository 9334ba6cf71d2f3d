package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi

/**
 * Shared base of the **SQL** dialects (Postgres, SQLite, Oracle), whose
 * statements take the write instant as the extra `now` parameter.
 */
@QuarevioInternalApi
abstract class SqlMarkerStatements : MarkerStatements {

    /**
     * The SQL statements reference the write instant as `$now`. Map `+` lets this entry replace
     * any `now` key the base map might carry.
     */
    override fun mergeParameters(scope: String, version: String?, items: String, appliedAt: Long): Map<String, Any?> =
        super.mergeParameters(scope, version, items, appliedAt) + ("now" to appliedAt)
}
