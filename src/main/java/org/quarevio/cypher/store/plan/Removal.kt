package org.quarevio.cypher.store.plan

import org.quarevio.QuarevioInternalApi
import org.quarevio.schema.SchemaItemSpec

/** What a removal kept and how many items it dropped. */
@QuarevioInternalApi
data class Removal(val dropped: Int, val kept: List<SchemaItemSpec>)
