package org.quarevio.cypher.store.ddl

import org.quarevio.cypher.CompilerException
import org.quarevio.schema.TextIndexSpec

/** The error for a TEXT index declared on an engine that has none. */
internal fun unsupportedTextIndex(
    spec: TextIndexSpec,
    engine: String,
): CompilerException = CompilerException("TEXT index ${spec.effectiveName} on ${spec.label}${spec.properties} cannot be made on $engine: a TEXT index is Neo4j's, and $engine has none. For tokenized search declare a FullTextIndexSpec (@FullTextIndex), which is also what Memgraph calls a TEXT INDEX; for exact lookups, a RangeIndexSpec.")
