package org.quarevio.cypher.store.ddl

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemKind

/**
 * Value equality compares kind, label, the order of properties, and name.
 */
@QuarevioInternalApi
data class CatalogItem(
    val kind: SchemaItemKind,
    val label: String,
    val properties: List<String>,
    // Null when the item has no explicit name.
    val name: String? = null,
)
