package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemSpec

/**
 * An index that is not built: its [spec], whether it is [stillBuilding], and the [message] about it.
 */
@QuarevioInternalApi
data class UnbuiltIndex(val spec: SchemaItemSpec, val stillBuilding: Boolean, val message: String)
