/*
 * Supplies the Cypher for store stamps: readStamps returns every QuarevioStore node as an
 * id/assignedAt map, ordered by assignedAt and then storeId, and assignIfAbsent writes its fields
 * only when MERGE creates the node.
 */
package org.quarevio.cypher.store.marker

import org.quarevio.QuarevioInternalApi

/**
 * The Cypher store-stamp layout: stamps are `QuarevioStore` nodes merged by key.
 */
@QuarevioInternalApi
object CypherStoreStampStatements : StoreStampStatements {

    override val prepare: String? = null

    override val readStamps = """
        MATCH (s:QuarevioStore)
        RETURN { id: s.storeId, assignedAt: s.assignedAt } AS stamp
        ORDER BY s.assignedAt, s.storeId""".trimIndent()

    override val assignIfAbsent = """
        MERGE (s:QuarevioStore { key: ${'$'}key })
        ON CREATE SET s.storeId = ${'$'}storeId,
                      s.assignedAt = ${'$'}assignedAt,
                      s.engine = ${'$'}engine""".trimIndent()
}
