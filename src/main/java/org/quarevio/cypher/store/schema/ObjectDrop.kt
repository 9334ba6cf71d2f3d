package org.quarevio.cypher.store.schema

import org.quarevio.QuarevioInternalApi
import org.quarevio.cypher.store.ddl.DdlStatement

/** One object to drop: what kind it is, its name, and the statements that drop it. */
@QuarevioInternalApi
data class ObjectDrop(val what: String, val name: String, val statements: List<DdlStatement>)
