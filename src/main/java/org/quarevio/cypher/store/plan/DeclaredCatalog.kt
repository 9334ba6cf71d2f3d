package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemSpec

/**
 * One declared schema envelope: an optional owner and version plus
 * the items it declares.
 */
@QuarevioInternalApi
data class DeclaredCatalog(
    val owner: String?,
    val version: String? = null,
    val items: List<SchemaItemSpec>,
)
