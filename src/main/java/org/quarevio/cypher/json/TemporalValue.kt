package org.quarevio.cypher.json

import org.quarevio.cypher.sql.Temporal

/** A Cypher temporal value of the given [kind], held as its Cypher [text]. */
public data class TemporalValue(val kind: Temporal, val text: String)
