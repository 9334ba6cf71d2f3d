/*
 * Supplies the Cypher text for each marker operation; read and both deletes reuse the MARKER match
 * on a bound scope, and merge stamps appliedAt with the server's timestamp().
 */
package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi

/**
 * The Cypher marker layout: marker rows are `_QuarevioSchema` nodes keyed by scope.
 */
@QuarevioInternalApi
object CypherMarkerStatements : MarkerStatements {

    override val prepare: String? = null

    private const val MARKER = "MATCH (m:`_QuarevioSchema` {scope: \$scope})"

    override fun read(property: String) = "$MARKER RETURN m.$property ORDER BY m.appliedAt DESC LIMIT 1"

    override val merge = "MERGE (m:`_QuarevioSchema` {scope: \$scope}) SET m.version = \$version, m.items = \$items, m.appliedAt = timestamp()"

    /**
     * Skipping the first row by descending appliedAt keeps only the newest marker for the scope.
     */
    override val deleteAllButNewest =
        "$MARKER WITH m ORDER BY m.appliedAt DESC SKIP 1 DELETE m"

    override val delete = "$MARKER DELETE m"
}
