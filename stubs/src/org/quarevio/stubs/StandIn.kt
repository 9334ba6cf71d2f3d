package org.quarevio.stubs

import org.quarevio.cypher.store.schema.Cause

/**
 * A stand-in for a database server the tests cannot have here (Oracle, Neo4j, Memgraph, FalkorDB): not the engine,
 * only what the schema planner's runner meets on it. It keeps what the library's statements make and answers the
 * library's queries from that, in the engine's documented row format; any statement of another form is refused.
 */
interface StandIn {
    /** Runs [statement] with its `$name` [parameters]: one record, column name to value, per row. */
    fun run(statement: String, parameters: Map<String, Any?> = emptyMap()): List<Map<String, Any?>>

    /** Runs a native command given by its arguments (FalkorDB's `GRAPH.CONSTRAINT`). */
    fun command(args: List<String>): Unit = throw Refused(Cause(message = "No native command here: $args"))
}

/** The engine refusing a statement, as its driver reports it. */
class Refused(val error: Cause) : Exception(error.message)
